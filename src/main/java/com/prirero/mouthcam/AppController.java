package com.prirero.mouthcam;

/**
 * Holds no members.
 */
public class AppController {
}
