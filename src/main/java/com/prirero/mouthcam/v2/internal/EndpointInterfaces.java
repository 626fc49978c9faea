/*
 * Builds Retrofit Call objects for the v2 API and stores them by the request codes in
 * NetworkRequest, so a caller can look up the Call for a code. The JsonObject constructor prepares
 * the login, registration, password, patient and image calls from one JSON body. The Map
 * constructor prepares the upload and patient add and update calls from a map of RequestBody
 * values. getInterface returns the stored Call, or null when the code is not in the map.
 */
package com.prirero.mouthcam.v2.internal;

import com.prirero.mouthcam.ApiService;
import com.prirero.mouthcam.common.ApiClient;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;

public class EndpointInterfaces {
    /**
     * Static, so all instances share it; each constructor replaces it with a fresh map.
     */
    private static HashMap<Integer, Call> endpointInterfaces = new HashMap<>();

    public EndpointInterfaces(JsonObject jsonObject) {
        endpointInterfaces = new HashMap<>();
        // The Call objects are only created here. Retrofit sends a request when execute or enqueue
        // is called, and a Call can be executed once, so repeating a request needs a new
        // EndpointInterfaces or a clone of the Call.
        ApiService userService = ApiClient.getRetrofitInstance(NetworkRequestManager.getContext(), "https://app.dentalcare.example/api/v2/").create(ApiService.class);

        // AUTHENTICATION
        endpointInterfaces.put(NetworkRequest.REQUEST_CREDENTIAL_LOGIN, userService.Login(jsonObject));
        endpointInterfaces.put(NetworkRequest.REQUEST_CREDENTIAL_GOOGLE_LOGIN, userService.GoogleLogin(jsonObject));
        endpointInterfaces.put(NetworkRequest.REQUEST_CREDENTIAL_REGISTER, userService.Register(jsonObject));
        endpointInterfaces.put(NetworkRequest.REQUEST_CREDENTIAL_FORGOT_PASSWORD, userService.forgotPassword(jsonObject));
        endpointInterfaces.put(NetworkRequest.REQUEST_CREDENTIAL_CHANGE_PASSWORD, userService.changePassword(jsonObject));

        endpointInterfaces.put(NetworkRequest.REQUEST_PATIENT_SYNC, userService.getPatientsList(jsonObject));
        endpointInterfaces.put(NetworkRequest.REQUEST_PATIENT_DELETE, userService.deletePatient(jsonObject));

        // IMAGE
        endpointInterfaces.put(NetworkRequest.REQUEST_MOUTHCAM_GET_IMAGES_LIST, userService.getMouthCamImages(jsonObject));
        endpointInterfaces.put(NetworkRequest.REQUEST_MOUTHCAM_CALCULATE_STORAGE, userService.Register(jsonObject));

        endpointInterfaces.put(NetworkRequest.REQUEST_MOUTHCAM_SHARE_IMAGE, userService.shareIntraOralImageNew(jsonObject));
        endpointInterfaces.put(NetworkRequest.REQUEST_MOUTHCAM_DELETE_IMAGE, userService.deleteFileFolder(jsonObject));
    }

    public EndpointInterfaces(Map<String, RequestBody> jsonObject) {
        endpointInterfaces = new HashMap<>();
        ApiService userService = ApiClient.getRetrofitInstance(NetworkRequestManager.getContext(), "https://app.dentalcare.example/api/v2/").create(ApiService.class);
        // These endpoints take the map of RequestBody values instead of a JsonObject.
        endpointInterfaces.put(NetworkRequest.REQUEST_MOUTHCAM_UPLOAD_IMAGE, userService.uploadImage(jsonObject));
        endpointInterfaces.put(NetworkRequest.REQUEST_PATIENT_ADD, userService.addPatient(jsonObject));
        endpointInterfaces.put(NetworkRequest.REQUEST_PATIENT_UPDATE, userService.updatePatientDetails(jsonObject));
    }

    /**
     * Returns null for any code not in the map, for example an upload code after the JsonObject
     * constructor built the map.
     */
    public Call getInterface(int requestCode) {
        return endpointInterfaces.getOrDefault(requestCode, null);
    }
}
