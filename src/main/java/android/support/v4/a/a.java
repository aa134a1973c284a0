/*
 * Declares an empty interface, with no members, usable only within its library group.
 */
package android.support.v4.a;

import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface a {
}
