// Stand-in for Firebase, which needs Google Play services and Google's servers, and whose served
// versions lack FirebaseInstanceIdService.
package com.google.firebase.iid;

/** The result of FirebaseInstanceId.getInstanceId. */
public interface InstanceIdResult {
    /**
     * Firebase's also declares getId.
     */
    String getToken();
}
