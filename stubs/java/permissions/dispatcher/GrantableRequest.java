// Stand-in for PermissionsDispatcher 3.x (the served 4.x is AndroidX based): a pending request that also runs the guarded call once granted.
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {
    void grant();
}
