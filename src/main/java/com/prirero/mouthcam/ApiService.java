/*
 * Declares the Retrofit endpoints of the backend. Each path is relative to the base URL given when
 * the Retrofit instance is built. Every method returns an unexecuted Call, which the caller must
 * enqueue or execute. The JSON methods send a Gson JsonObject body and mostly return a raw
 * JsonObject for the caller to parse; calculateStorage instead maps its reply onto FileStorage.
 */
package com.prirero.mouthcam;

import com.prirero.mouthcam.models.FileStorage;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

public interface ApiService {
    @POST("Intraoral/getMouthCamImages")
    Call<JsonObject> getMouthCamImages(@Body JsonObject body);

    /**
     * Multipart methods send each map entry as its own form part named by the key, with the
     * RequestBody supplying both content and media type.
     */
    @Multipart
    @POST("webservice/addPatient")
    Call<JsonObject> addPatient(@PartMap Map<String, RequestBody> params);

    @Multipart
    @POST("intraoral/uploadImage")
    Call<JsonObject> uploadImage(@PartMap Map<String, RequestBody> params);

    @POST("intraoral/calculate_file_size")
    Call<FileStorage> calculateStorage(@Body JsonObject body);

    @Multipart
    @POST("auth/updatePatientDetails")
    Call<JsonObject> updatePatientDetails(@PartMap Map<String, RequestBody> params);

    @POST("webservice/Login")
    Call<JsonObject> Login(@Body JsonObject body);

    @POST("webservice/loginWithSocialMedia")
    Call<JsonObject> GoogleLogin(@Body JsonObject body);

    @POST("webservice/Register")
    Call<JsonObject> Register(@Body JsonObject body);

    @POST("webservice/Forgot")
    Call<JsonObject>  forgotPassword(@Body JsonObject body);

    @POST("webservice/profile")
    Call<JsonObject> profile(@Body JsonObject body);

    @POST("webservice/patientsList")
    Call <JsonObject> getPatientsList(@Body JsonObject body);

    @POST("webservice/changePassword")
    Call <JsonObject> changePassword(@Body JsonObject body);

    @POST("intraoral/shareIntraOralImageNew")
    Call <JsonObject> shareIntraOralImageNew(@Body JsonObject body);

    @POST("webservice/deletePatient")
    Call <JsonObject>  deletePatient(@Body JsonObject body);

    @POST("intraoral/delete_files_folder")
    Call <JsonObject>  deleteFileFolder(@Body JsonObject body);

}
