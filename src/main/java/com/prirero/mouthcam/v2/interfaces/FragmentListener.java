/*
 * Navigation callbacks a host implements. Each has an empty default, so an implementer overrides
 * only the ones it handles.
 */
package com.prirero.mouthcam.v2.interfaces;

import com.prirero.mouthcam.db.Person;

public interface FragmentListener {
    default void showPatientViewActivity() {};
    default void openPatientGallery(Person person) {};
    default void openPhotoCapture() {};
    default void openPatientOfflineGallery() {};
    default void openPatientOnlineGallery() {};
    default void showAccountFragment() {};

    default void showPatientSelectActivity() {};
}
