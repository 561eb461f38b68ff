// Stand-in for PermissionsDispatcher 3.x (the served 4.x is AndroidX based and does not fit the support-library targets here): marks a class whose *PermissionsDispatcher is in the tree.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
