/*
 * Single-method callback that receives the Person that was clicked.
 */
package com.prirero.mouthcam.v2.interfaces;

import com.prirero.mouthcam.db.Person;

public interface PatientListener {
    void onClick(Person person);
}
