/*
 * Main Android activity for the app, with all behaviour inherited unchanged from Capacitor's
 * BridgeActivity.
 */
package ir.mileren.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
