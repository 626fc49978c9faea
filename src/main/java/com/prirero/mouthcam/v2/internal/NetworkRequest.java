/*
 * Runs one API call synchronously on the thread that calls run() and keeps the outcome in plain
 * fields for later reads. The constructor used decides the body form: a JSON object or a map of
 * multipart parts. run() passes that body and the request code to EndpointInterfaces, which
 * supplies the Retrofit Call. beginApiCall checks NetworkStatusManager's cached state, executes
 * the call, then stores the parsed body and a RESULT_CODE value. NetworkRequestManager reads
 * getResultBody once the send has returned.
 */
package com.prirero.mouthcam.v2.internal;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.google.android.gms.common.internal.Preconditions;
import com.google.gson.JsonObject;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

// Network request handler class, this class gives all the required support of
// making network requests to the designated URL defined in the EndpointInterfaces.java file.
//
// The result of the network request is designated by the RESULT_CODES that are
// available in this class.
public class NetworkRequest implements Runnable {


  /**
   * Request codes are grouped by hundreds: patient calls at 100 to 103, credential calls at 200 to
   * 205 and image calls at 300 to 304. For example, REQUEST_CREDENTIAL_CHANGE_PASSWORD is 200 + 5
   * = 205. Each value must stay distinct, because EndpointInterfaces picks the call by it.
   */
  public static final int REQUEST_CREDENTIAL_LOGIN = 200;
  public static final int REQUEST_CREDENTIAL_GOOGLE_LOGIN = REQUEST_CREDENTIAL_LOGIN + 1;
  public static final int REQUEST_CREDENTIAL_LOGOUT = REQUEST_CREDENTIAL_LOGIN + 2;
  public static final int REQUEST_CREDENTIAL_FORGOT_PASSWORD = REQUEST_CREDENTIAL_LOGIN + 3;
  public static final int REQUEST_CREDENTIAL_REGISTER = REQUEST_CREDENTIAL_LOGIN + 4;
  public static final int REQUEST_CREDENTIAL_CHANGE_PASSWORD = REQUEST_CREDENTIAL_LOGIN + 5;

  public static final int REQUEST_PATIENT_ADD = 100;
  public static final int REQUEST_PATIENT_DELETE = REQUEST_PATIENT_ADD + 1;
  public static final int REQUEST_PATIENT_UPDATE = REQUEST_PATIENT_ADD + 2;
  public static final int REQUEST_PATIENT_SYNC = REQUEST_PATIENT_ADD + 3;

  public static final int REQUEST_MOUTHCAM_GET_IMAGES_LIST = 300;
  public static final int REQUEST_MOUTHCAM_UPLOAD_IMAGE = REQUEST_MOUTHCAM_GET_IMAGES_LIST + 1;
  public static final int REQUEST_MOUTHCAM_CALCULATE_STORAGE = REQUEST_MOUTHCAM_GET_IMAGES_LIST + 2;
  public static final int REQUEST_MOUTHCAM_SHARE_IMAGE = REQUEST_MOUTHCAM_GET_IMAGES_LIST + 3;
  public static final int REQUEST_MOUTHCAM_DELETE_IMAGE = REQUEST_MOUTHCAM_GET_IMAGES_LIST + 4;

  /**
   * These are the outcomes stored in resultCode; ONGOING is set only while execute() is blocking.
   */
  public static final int RESULT_CODE_FAILURE = 0;
  public static final int RESULT_CODE_SUCCESS = 1;
  public static final int RESULT_CODE_UNAVAILABLE = 2;
  public static final int RESULT_CODE_ONGOING = 3;

  private final Context context;
  private Call<JsonObject> callService;
  private JsonObject responseJsonObject;
  private int requestCode = 0;
  /**
   * Starts as RESULT_CODE_UNAVAILABLE, so a request that never reaches the network reads as
   * unavailable.
   */
  private int resultCode = RESULT_CODE_UNAVAILABLE;

  private JsonObject requestJsonObject;
  private Map<String, RequestBody> requestBodies;


  public NetworkRequest(Context context, int requestCode, JsonObject body) {
    Preconditions.checkNotNull(requestCode);
    Preconditions.checkNotNull(body);
    Preconditions.checkNotNull(context);
    this.requestCode = requestCode;
    this.requestJsonObject = body;
    this.context = context;
  }

  public NetworkRequest(Context context, int requestCode, Map<String, RequestBody> body) {
    Preconditions.checkNotNull(requestCode);
    Preconditions.checkNotNull(body);
    Preconditions.checkNotNull(context);
    this.requestCode = requestCode;
    this.requestBodies = body;
    this.context = context;
  }


  // the thread which process all the request must call this method
  @WorkerThread
  @Override
  public void run() {
    // Only the body field set by the constructor that ran is non-null, so a null JSON body means
    // the multipart map path.
    if (requestJsonObject != null)
      executeRequest(this.requestCode);
    else
      executeRequest(this.requestCode, this.requestBodies);
  }

  public Context getContext() {
    return context;
  }

  public JsonObject getResultBody() {
    return responseJsonObject;
  }

  public boolean isResultSuccess() {
    return resultCode == RESULT_CODE_SUCCESS;
  }

  public int getResultCode() {
    return resultCode;
  }


  // execute the request
  public void executeRequest(int requestCode) {
    // A null Call means the code has no endpoint, so nothing runs and resultCode keeps its prior
    // value, which is RESULT_CODE_UNAVAILABLE on a fresh request.
    callService = new EndpointInterfaces(this.requestJsonObject).getInterface(requestCode);
    if (callService != null)
      beginApiCall(callService);
    else
      Timber.e("Endpoint Interface not added in EndpointInterfaces.java");
  }

  public void executeRequest(int requestCode, Map<String, RequestBody> body) {
    callService = new EndpointInterfaces(body).getInterface(requestCode);
    if (callService != null)
      beginApiCall(callService);
    else
      Timber.e("Endpoint Interface not added in EndpointInterfaces.java");
  }


  private void beginApiCall(Call<JsonObject> mCallService) {
    // This reads the state cached by the last ping instead of checking again; NONE, before any
    // ping has finished, still lets the call go ahead.
    if(NetworkStatusManager.getImmediateNetworkState() == NetworkStatusManager.NetworkState.UNAVAILABLE) {
      resultCode = RESULT_CODE_UNAVAILABLE;
      return;
    }
    resultCode = RESULT_CODE_ONGOING;
    Response<JsonObject> res;
    try {
      // Any response returned without an exception is recorded as success; Retrofit's body() is
      // null for a non-2xx status, and NetworkRequestManager turns a null body into a failed task.
      res = mCallService.execute();
      responseJsonObject = res.body();
      resultCode = RESULT_CODE_SUCCESS;
    } catch (SocketException | UnknownHostException | SocketTimeoutException e) {
      e.printStackTrace();
      resultCode = RESULT_CODE_UNAVAILABLE;
    } catch (Exception e) {
      e.printStackTrace();
      resultCode = RESULT_CODE_FAILURE;
    }
  }

  /**
   * Returns false when cancel() throws, which includes the case where no Call has been built yet
   * and callService is still null.
   */
  public boolean cancel() {
    try {
      callService.cancel();
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }


}
