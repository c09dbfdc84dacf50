package jp.co.telvitro.android.quake.push;

import android.os.Binder;

/**
 * Binder that gives clients access to the service.
 */
public final class LocalBinder extends Binder {
    /**
     * Gives clients in the same process direct access to the service.
     */
    public final PushNotificationService getService() {
        return service;
    }

    final PushNotificationService service;

    public LocalBinder(PushNotificationService service) {
        this.service = service;
    }
}
