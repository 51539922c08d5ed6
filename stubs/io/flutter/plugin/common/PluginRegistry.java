// Stand-in for Flutter's legacy PluginRegistry interfaces.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
    /**
     * Only three of Flutter's Registrar methods exist here.
     */
    interface Registrar {
        BinaryMessenger messenger();

        Context activeContext();

        Registrar addViewDestroyListener(ViewDestroyListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ViewDestroyListener {
        boolean onViewDestroy(Object view);
    }
}
