package com.jalroria;

/**
 * Preference 에 대한 value 값을 Save 할 Key 값을 설정합니다.
 */
public class QuickStartPreferences {

    /**
     * Action names for local broadcasts about token registration progress.
     */
    public static final String REGISTRATION_READY = "registrationReady";
    public static final String REGISTRATION_GENERATING = "registrationGenerating";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
