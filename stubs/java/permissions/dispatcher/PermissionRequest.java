// Stand-in for PermissionsDispatcher 3.x (the served 4.x is AndroidX based): a pending permission request the app can go on with or drop.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
