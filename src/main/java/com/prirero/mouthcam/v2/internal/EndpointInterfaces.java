package com.prirero.mouthcam.v2.internal;

import com.prirero.mouthcam.ApiService;
import com.prirero.mouthcam.common.ApiClient;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;

/**
 * Maps integer request codes to prepared Retrofit calls. The map is static, so each constructor
 * discards calls created by the previous instance.
 */
public class EndpointInterfaces {
    private static HashMap<Integer, Call> endpointInterfaces = new HashMap<>();

    /**
     * Builds a call for every JSON endpoint up front with the same body, even though the caller
     * uses only one.
     */
    public EndpointInterfaces(JsonObject jsonObject) {
        endpointInterfaces = new HashMap<>();
        ApiService userService = ApiClient.getRetrofitInstance(NetworkRequestManager.getContext(), "https://app.dentalcare.example/api/v2/").create(ApiService.class);

        // AUTHENTICATION
        endpointInterfaces.put(200, userService.Login(jsonObject));
        endpointInterfaces.put(201, userService.GoogleLogin(jsonObject));
        endpointInterfaces.put(204, userService.Register(jsonObject));
        endpointInterfaces.put(203, userService.forgotPassword(jsonObject));
        endpointInterfaces.put(205, userService.changePassword(jsonObject));

        endpointInterfaces.put(103, userService.getPatientsList(jsonObject));
        endpointInterfaces.put(101, userService.deletePatient(jsonObject));

        // IMAGE
        endpointInterfaces.put(300, userService.getMouthCamImages(jsonObject));
        // Code 302 creates the same Register call as code 204.
        endpointInterfaces.put(302, userService.Register(jsonObject));

        endpointInterfaces.put(303, userService.shareIntraOralImageNew(jsonObject));
        endpointInterfaces.put(304, userService.deleteFileFolder(jsonObject));
    }

    /**
     * Multipart endpoints. Once built, only codes 301, 100 and 102 resolve; all others return
     * null.
     */
    public EndpointInterfaces(Map<String, RequestBody> jsonObject) {
        endpointInterfaces = new HashMap<>();
        ApiService userService = ApiClient.getRetrofitInstance(NetworkRequestManager.getContext(), "https://app.dentalcare.example/api/v2/").create(ApiService.class);
        endpointInterfaces.put(301, userService.uploadImage(jsonObject));
        endpointInterfaces.put(100, userService.addPatient(jsonObject));
        endpointInterfaces.put(102, userService.updatePatientDetails(jsonObject));
    }

    /**
     * Returns null for a code not registered by the latest constructor. A Retrofit Call runs only
     * once, so reuse needs clone().
     */
    public Call getInterface(int requestCode) {
        return endpointInterfaces.getOrDefault(requestCode, null);
    }
}
