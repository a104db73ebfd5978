/*
 * Turns record operations for one user into asynchronous JSON or multipart HTTP calls and reports
 * each outcome to a listener the caller passes in. Each public entry point wraps the listener in a
 * weak reference and hands it to a private request method, which first validates the record
 * locally. A validation failure is reported at once, using a message from the application's string
 * resources. Otherwise the method builds the URL from the user's organization ID, user ID and the
 * record type, builds a body with buildJSON, and sends it through makeNetworkRequest. The
 * completion callback turns the reply into a ServerResponse or MediaServerResponse and, when a
 * body arrived, into a record deserialized from it.
 */
package com.belnovel.mobile;

import android.content.res.Resources;
import android.net.Uri;

import com.google.gson.Gson;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.StringBody;
import com.belnovel.common.GsonUtil;
import com.belnovel.common.Log;
import com.belnovel.mobile.record.Media;
import com.belnovel.mobile.record.Record;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends record requests to the Belnovel mobile API for one user. Each public call validates locally
 * and either reports the error right away or sends the request and reports the server's answer
 * through the listener.
 */
public class APIClient {

  /**
   * Shared by every instance; log.on() also picks the logging level that the HTTP library uses for
   * each request.
   */
  protected static Log log = new Log(true);
  /**
   * Supplies the access token, organization ID and user ID, which every request reads when it is
   * built, not when the client is constructed.
   */
  User user = null;
  private Gson gson;
  /**
   * Only network completion callbacks check this flag; local validation errors are still delivered
   * while it is set.
   */
  private boolean silenceAllNonCriticalCallbacksFlag = false;

  static final int HTTP_ERROR_VALUE_MINIMUM = 400;
  static final int HTTP_ERROR_VALUE_MAXIMUM = 499;
  /**
   * Default base URL; getURLMain lets a system property replace it, and the organization ID is
   * appended directly after the trailing slash.
   */
  static final String URL_MAIN = "https://mobile.belnovel.com/v1/organizations/";
  /**
   * Used both as the JSON key in request bodies and as the query parameter name in media uploads.
   */
  static final String AUTHENTICATION_TOKEN_FIELD_NAME = "authentication_token";
  static final String GET = "GET";
  static final String POST = "POST";
  static final String PUT = "PUT";
  static final String DELETE = "DELETE";
  static final String ERRORS = "errors";
  static final String MESSAGE = "message";
  /**
   * This flag and the next two are passed as buildJSON's arrayOfRecords argument; NO_RECORD is
   * passed with no records, so its value never affects the output.
   */
  static final boolean SINGLE_RECORD = false;
  static final boolean ARRAY_OF_RECORDS = true;
  static final boolean NO_RECORD = false;
  static final String HEADER_ACCEPT_VALUE = "application/json";
  static final String HEADER_ACCEPT_KEY = "Accept";
  static final String HEADER_CONTENT_VALUE = "application/json";
  static final String HEADER_CONTENT_KEY = "Content-Type";
  static final String HEADER_VERSION_VALUE= "2015-10-01";
  static final String HEADER_VERSION_KEY= "Belnovel-Version";

  public APIClient(User user) {
    this.user = user;
    gson = GsonUtil.getInstance();
  }

  /**
   * Sends a JSON string body with JSON content and accept headers plus the API version header, and
   * returns the library's future, which the callers here ignore; the result arrives through
   * socketCallback.
   */
  private static Future<JSONObject> makeNetworkRequest(String method, String resourceEndpoint,
                                                       String jsonEntityParameters,
                                                       AsyncHttpClient.JSONObjectCallback socketCallback) {
    StringBody stringBody = new StringBody(jsonEntityParameters);

    AsyncHttpRequest request = new AsyncHttpRequest(Uri.parse(resourceEndpoint), method);
    request.addHeader(HEADER_CONTENT_KEY, HEADER_CONTENT_VALUE);
    request.addHeader(HEADER_ACCEPT_KEY, HEADER_ACCEPT_VALUE);
    request.addHeader(HEADER_VERSION_KEY, HEADER_VERSION_VALUE);
    request.setBody(stringBody);
    request.setLogging("AndroidAsync", log.on() ? android.util.Log.VERBOSE : android.util.Log.ERROR);

    return AsyncHttpClient.getDefaultInstance().executeJSONObject(request, socketCallback);
  }

  /**
   * Variant for file uploads: the file goes in a multipart part named "media", and no JSON
   * Content-Type is set because the body is multipart form data rather than JSON.
   */
  private static Future<JSONObject> makeNetworkRequest(String method, String resourceEndpoint,
                                                       File filePath,
                                                       AsyncHttpClient.JSONObjectCallback socketCallback) {
    MultipartFormDataBody multipartFormDataBody = new MultipartFormDataBody();
    multipartFormDataBody.addFilePart("media", filePath);

    AsyncHttpRequest request = new AsyncHttpRequest(Uri.parse(resourceEndpoint), method);
    request.addHeader(HEADER_ACCEPT_KEY, HEADER_ACCEPT_VALUE);
    request.addHeader(HEADER_VERSION_KEY, HEADER_VERSION_VALUE);
    request.setBody(multipartFormDataBody);
    request.setLogging("AndroidAsync", log.on() ? android.util.Log.VERBOSE : android.util.Log.ERROR);

    return AsyncHttpClient.getDefaultInstance().executeJSONObject(request, socketCallback);
  }

  /**
   * URL_MAIN, unless the system property belnovel.api.url points the client at another server
   * (such as the stand-in in stubs/api-server).
   */
  static String getURLMain() {
    // Read on every request, so changing the property affects later calls without rebuilding the
    // client.
    return System.getProperty("belnovel.api.url", URL_MAIN);
  }

  /**
   * By default, {@code silenceAllNonCriticalCallbacksFlag} is equal to false. If it is set equal to true
   * then the listener is not called when a network request completes.
   *
   * @param silenceCallbacks {@code true} to not receive callbacks for completed requests or {@code false}
   *                         to receive them.
   */
  public void silenceAllNonCriticalCallbacks(boolean silenceCallbacks) {
    silenceAllNonCriticalCallbacksFlag = silenceCallbacks;
  }

  /**
   * Adds a record to the Belnovel server.
   *
   * @param record An instance of an Record object
   */
  public void postRecord(Record record, APIClientListener apiCallback) {
    // Only a weak reference is kept, so if the caller drops its listener before the server
    // answers, the completion callback finds null and delivers nothing.
    final WeakReference<APIClientListener> postResponseCallbackRef = new WeakReference<APIClientListener>(apiCallback);
    addRecordRequest(record, postResponseCallbackRef);
  }


  /**
   * Adds multiple records to the Belnovel server.
   * <p/>
   * {@code records} must be an {@code list} of {@link com.belnovel.mobile.record.Record} all of the same {@link com.belnovel.mobile.record.Record.RecordType}.
   *
   * @param records The records to add
   */
  public void postMultipleRecords(ArrayList<Record> records, APIClientListener apiCallback) {
    final WeakReference<APIClientListener> postMultipleResponseCallbackRef = new WeakReference<APIClientListener>(apiCallback);
    addMultipleRecordsRequest(records, postMultipleResponseCallbackRef);
  }

  /**
   * Updates a record on the Belnovel server.
   * <p/>
   * Your {@link com.belnovel.mobile.record.Record} {@code record} must have its record ID populated.
   *
   * @param record An instance of an Record object
   */
  public void updateRecord(Record record, APIClientListener apiCallback) {
    final WeakReference<APIClientListener> updateResponseCallbackRef = new WeakReference<APIClientListener>(apiCallback);
    updateRecordRequest(record, updateResponseCallbackRef);
  }


  /**
   * Deletes a record from the Belnovel server.
   * <p/>
   * Your {@link com.belnovel.mobile.record.Record} {@code record} must have its record ID populated.
   *
   * @param record An instance of an Record object
   */
  public void deleteRecord(Record record, APIClientListener apiCallback) {
    final WeakReference<APIClientListener> deleteResponseCallbackRef = new WeakReference<APIClientListener>(apiCallback);
    deleteRecordRequest(record, deleteResponseCallbackRef);
  }


  /**
   * Updates or adds a record on the Belnovel server, matched by its activity ID.
   *
   * @param record An instance of an Record object
   */
  public void upsertRecord(Record record, APIClientListener apiCallback) {
    final WeakReference<APIClientListener> postResponseCallbackRef = new WeakReference<APIClientListener>(apiCallback);
    upsertRecordRequest(record, postResponseCallbackRef);
  }

  /**
   * Package-private; the record must already have a record ID, because uploadImageRequest applies
   * the update validation.
   */
  void uploadImage(Record record, File imagePath, APIClientListener apiCallback) {
    final WeakReference<APIClientListener> postResponseCallbackRef = new WeakReference<APIClientListener>(apiCallback);
    uploadImageRequest(record, imagePath, postResponseCallbackRef);
  }

  /**
   * Validates with the add rules (record present and its type not None) and POSTs to base +
   * organizationID + "/users/" + userID + "/" + typeName + ".json".
   */
  private void addRecordRequest(final Record record, final WeakReference<APIClientListener> callbackRef) {
    APIErrorCode errorCode = validateAddRequestRecordData(record);
    if (errorCode != null) {
      APIClientListener apiCallback = callbackRef.get();

      if (apiCallback != null) {
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.setErrors(getAPIErrorCodeString(errorCode));
        apiCallback.recordResponse(record, serverResponse);
      } else {
        // A validation error with no live listener is only logged; the request is never sent.
        log.w("[HTTP] apiCallback in addRecordResponse is null");
      }
    } else {
      String jsonData = buildJSON(user.getAccessToken(), SINGLE_RECORD, record);

      String uploadUrl = getURLMain() + user.getOrganizationID() + "/users/" +
          user.getBelnovelUserID() + "/" + record.getRecordType().getTypeName() + ".json";


      AsyncHttpClient.JSONObjectCallback socketCallback = new AsyncHttpClient.JSONObjectCallback() {
        @Override
        public void onCompleted(Exception e, AsyncHttpResponse resp, JSONObject result) {
          APIClientListener apiCallback = callbackRef.get();
          if (apiCallback != null && !silenceAllNonCriticalCallbacksFlag) {
            // The activity ID is copied from the local record, because the reply may not contain
            // one.
            ServerResponse serverResponse = parseServerResponse(resp, result, e, record.getActivityID());

            Record newRecord = record;
            // When the server returned a body, the listener gets the record rebuilt from it; this
            // can be null if the body holds no known record type key. Without a body, the original
            // record is passed back.
            if (result != null)
              newRecord = produceRecord(result);


            apiCallback.recordResponse(newRecord, serverResponse);
          }
        }
      };
      makeNetworkRequest(POST, uploadUrl, jsonData, socketCallback);
    }
  }

  /**
   * Sends every record in one POST, under the first record's type name; the validation step
   * guarantees that all the records share that type.
   */
  private void addMultipleRecordsRequest(final ArrayList<Record> records, final WeakReference<APIClientListener> callbackRef) {
    APIErrorCode errorCode = validateMultipleAddRequestRecordData(records);
    if (errorCode != null) {
      APIClientListener apiCallback = callbackRef.get();

      if (apiCallback != null) {
        ArrayList<ServerResponse> serverResponses = new ArrayList<ServerResponse>();

        // On a validation failure exactly one ServerResponse carries the error, however many
        // records were passed; for example, five records yield a one-element list.
        serverResponses.add(new ServerResponse());
        serverResponses.get(0).setErrors(getAPIErrorCodeString(errorCode));

        apiCallback.multiRecordResponse(records, serverResponses);
      } else {
        log.w("[HTTP] apiCallback in updateMultipleRecordResponse is null");
      }
    } else {
      // The list is copied into an array so that it can be passed as buildJSON's varargs and
      // serialized as a JSON array.
      Record[] arrayRecords = new Record[records.size()];
      records.toArray(arrayRecords);
      String jsonData = buildJSON(user.getAccessToken(), ARRAY_OF_RECORDS, arrayRecords);

      String uploadUrl = getURLMain() + user.getOrganizationID() + "/users/" +
          user.getBelnovelUserID() + "/" + arrayRecords[0].getRecordType().getTypeName() + ".json";

      AsyncHttpClient.JSONObjectCallback socketCallback = new AsyncHttpClient.JSONObjectCallback() {
        @Override
        public void onCompleted(Exception e, AsyncHttpResponse resp, JSONObject result) {
          APIClientListener apiCallback = callbackRef.get();
          if (apiCallback != null && !silenceAllNonCriticalCallbacksFlag) {
            // The first record's activity ID is used for the generic error entry, because one
            // request covers all the records.
            List<ServerResponse> responses = parseServerResponses(resp, result, e, records.get(0).getActivityID());

            List<Record> newRecords = records;
            // produceRecords returns an empty list when no known type key holds an array, so the
            // listener can receive fewer records than were sent.
            if (result != null)
              newRecords = produceRecords(result);

            apiCallback.multiRecordResponse(newRecords, responses);
          }
        }
      };
      makeNetworkRequest(POST, uploadUrl, jsonData, socketCallback);
    }
  }

  /**
   * Needs a non-empty record ID, which becomes part of the path: base + organizationID + "/users/"
   * + userID + "/" + typeName + "/" + recordID + ".json", sent with PUT.
   */
  private void updateRecordRequest(final Record record, final WeakReference<APIClientListener> callbackRef) {
    APIErrorCode errorCode = validateUpdateRequestRecordData(record);
    if (errorCode != null) {
      APIClientListener apiCallback = callbackRef.get();

      if (apiCallback != null) {
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.setErrors(getAPIErrorCodeString(errorCode));
        apiCallback.recordResponse(record, serverResponse);
      } else {
        log.w("[HTTP] apiCallback in updateRecordResponse is null");
      }
    } else {
      String jsonData = buildJSON(user.getAccessToken(), SINGLE_RECORD, record);

      String uploadUrl = getURLMain() + user.getOrganizationID() + "/users/" +
          user.getBelnovelUserID() + "/" + record.getRecordType().getTypeName() + "/"
          + record.getRecordID() + ".json";

      AsyncHttpClient.JSONObjectCallback socketCallback = new AsyncHttpClient.JSONObjectCallback() {
        @Override
        public void onCompleted(Exception e, AsyncHttpResponse resp, JSONObject result) {
          APIClientListener apiCallback = callbackRef.get();
          if (apiCallback != null && !silenceAllNonCriticalCallbacksFlag) {
            ServerResponse serverResponse = parseServerResponse(resp, result, e, record.getActivityID());

            Record newRecord = record;
            if (result != null)
              newRecord = produceRecord(result);

            apiCallback.recordResponse(newRecord, serverResponse);
          }
        }
      };
      makeNetworkRequest(PUT, uploadUrl, jsonData, socketCallback);
    }

  }

  /**
   * Uses the update validation, so a record ID is required; the result goes to
   * deleteRecordResponse, which receives no record.
   */
  private void deleteRecordRequest(final Record record, final WeakReference<APIClientListener> callbackRef) {
    APIErrorCode errorCode = validateUpdateRequestRecordData(record);
    if (errorCode != null) {
      APIClientListener apiCallback = callbackRef.get();

      if (apiCallback != null) {
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.setErrors(getAPIErrorCodeString(errorCode));
        apiCallback.deleteRecordResponse(serverResponse);
      } else {
        log.w("[HTTP] apiCallback in deleteRecordResponse is null");
      }
    } else {

      // Called with no records, so the body holds only the authentication token, e.g.
      // {"authentication_token" : "abc"}.
      String jsonData = buildJSON(user.getAccessToken(), NO_RECORD);

      String uploadUrl = getURLMain() + user.getOrganizationID() + "/users/" +
          user.getBelnovelUserID() + "/" + record.getRecordType().getTypeName() + "/"
          + record.getRecordID() + ".json";

      AsyncHttpClient.JSONObjectCallback socketCallback = new AsyncHttpClient.JSONObjectCallback() {
        @Override
        public void onCompleted(Exception e, AsyncHttpResponse resp, JSONObject result) {
          APIClientListener apiCallback = callbackRef.get();
          if (apiCallback != null && !silenceAllNonCriticalCallbacksFlag) {
            // No record is rebuilt from the reply; only the parsed status is passed on.
            ServerResponse serverResponse = parseServerResponse(resp, result, e, record.getActivityID());
            apiCallback.deleteRecordResponse(serverResponse);
          }
        }
      };
      makeNetworkRequest(DELETE, uploadUrl, jsonData, socketCallback);
    }
  }

  /**
   * Applies the add validation, so no record ID is needed and the activity ID is not checked here.
   * The record is matched by the path segment "/activity_id/" + activityID, which has no ".json"
   * suffix, and sent with PUT.
   */
  private void upsertRecordRequest(final Record record, final WeakReference<APIClientListener> callbackRef) {
    APIErrorCode errorCode = validateAddRequestRecordData(record);
    if (errorCode != null) {
      APIClientListener apiCallback = callbackRef.get();

      if (apiCallback != null) {
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.setErrors(getAPIErrorCodeString(errorCode));
        apiCallback.recordResponse(record, serverResponse);
      } else {
        log.w("[HTTP] apiCallback in addRecordResponse is null");
      }
    } else {
      String jsonData = buildJSON(user.getAccessToken(), SINGLE_RECORD, record);

      String uploadUrl = getURLMain() + user.getOrganizationID() + "/users/" +
          user.getBelnovelUserID() + "/" + record.getRecordType().getTypeName() + "/activity_id/" + record.getActivityID();


      AsyncHttpClient.JSONObjectCallback socketCallback = new AsyncHttpClient.JSONObjectCallback() {
        @Override
        public void onCompleted(Exception e, AsyncHttpResponse resp, JSONObject result) {
          APIClientListener apiCallback = callbackRef.get();
          if (apiCallback != null && !silenceAllNonCriticalCallbacksFlag) {
            ServerResponse serverResponse = parseServerResponse(resp, result, e, record.getActivityID());

            Record newRecord = record;
            if (result != null)
              newRecord = produceRecord(result);


            apiCallback.recordResponse(newRecord, serverResponse);
          }
        }
      };
      makeNetworkRequest(PUT, uploadUrl, jsonData, socketCallback);
    }
  }

  /**
   * Needs a record ID like an update. The body is the file itself, so the token travels in the
   * query string instead of in JSON.
   */
  private void uploadImageRequest(final Record record, final File imagePath, final WeakReference<APIClientListener> callbackRef) {
    APIErrorCode errorCode = validateUpdateRequestRecordData(record);

    if (errorCode != null) {
      APIClientListener apiCallback = callbackRef.get();

      if (apiCallback != null) {
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.setErrors(getAPIErrorCodeString(errorCode));
        apiCallback.recordResponse(record, serverResponse);
      } else {
        log.w("[HTTP] apiCallback in addRecordResponse is null");
      }
    } else {

      String uploadUrl = getURLMain() + user.getOrganizationID() + "/users/" +
          user.getBelnovelUserID() + "/" + record.getRecordType().getTypeName() + "/" + record.getRecordID() + "/media?" + AUTHENTICATION_TOKEN_FIELD_NAME + "=" + user.getAccessToken();


      AsyncHttpClient.JSONObjectCallback socketCallback = new AsyncHttpClient.JSONObjectCallback() {
        @Override
        public void onCompleted(Exception e, AsyncHttpResponse resp, JSONObject result) {
          APIClientListener apiCallback = callbackRef.get();
          if (apiCallback != null && !silenceAllNonCriticalCallbacksFlag) {
            MediaServerResponse mediaServerResponse = parseMediaServerResponse(resp, result, e, record.getActivityID());

            // The caller's record is changed in place: the returned media item is appended to its
            // media array, so a record with two media items ends up with three. A null array
            // starts a new one-element array.
            if (mediaServerResponse.media != null) {
              if (record.getMedia() == null) {
                record.setMedia(new Media[]{mediaServerResponse.media});
              } else {
                List<Media> mediaList = new ArrayList<Media>(Arrays.asList(record.getMedia()));
                mediaList.add(mediaServerResponse.media);
                record.setMedia(mediaList.toArray(new Media[mediaList.size()]));
              }
            }

            // The listener receives the same record object the caller passed, not one rebuilt from
            // the reply.
            apiCallback.recordResponse(record, mediaServerResponse);
          }
        }
      };
      makeNetworkRequest(POST, uploadUrl, imagePath, socketCallback);
    }
  }

  /**
   * Wraps the token in a one-entry map so that the map-based overload writes it as the only extra
   * key.
   */
  String buildJSON(final String authenticationToken, boolean arrayOfRecords, Record... records) {
    return buildJSON(new HashMap<String, String>() {{
      put(AUTHENTICATION_TOKEN_FIELD_NAME, authenticationToken);
    }}, arrayOfRecords, records);
  }

  /**
   * Builds the JSON text by hand: an optional record entry keyed by the first record's type name,
   * followed by each map entry written as a quoted string. For example, a single record with type
   * name "t" and token "abc" gives {"t" : {...},"authentication_token" : "abc"}. A null or empty
   * map returns null, and the records are then ignored.
   */
  String buildJSON(Map<String, String> mapKeyValuePairs, boolean arrayOfRecords, Record... records) {
    String jsonData = null;

    if (mapKeyValuePairs != null && !mapKeyValuePairs.isEmpty()) {
      StringBuilder result = new StringBuilder();
      result.append("{");
      if (records != null && records.length > 0) {
        result.append("\"");
        result.append(records[0].getRecordType().getTypeName());
        result.append("\" : ");
        // With arrayOfRecords set, the whole array is serialized; otherwise only records[0] is,
        // and any further records are dropped.
        if (arrayOfRecords)
          result.append(gson.toJson(records));
        else
          result.append(gson.toJson(records[0]));
        // Every entry, including the record entry, ends with a comma, and the deleteCharAt below
        // removes the last one. This is only safe because the map is known to be non-empty, which
        // guarantees at least one comma.
        result.append(",");
      }
      for (Map.Entry<String, String> entry : mapKeyValuePairs.entrySet()) {
        result.append("\"");
        result.append(entry.getKey());
        result.append("\" : \"");
        result.append(entry.getValue());
        result.append("\"");
        result.append(",");
      }
      // drop the trailing comma
      result.deleteCharAt(result.length() - 1);
      result.append("}");
      jsonData = result.toString();
    }

    return jsonData;
  }

  /**
   * Builds the response list for a multi-record request: one fixed error entry when the response
   * or body is missing, otherwise the server's "errors" array, plus an entry with code 0 and the
   * exception message when one was raised.
   */
  private List<ServerResponse> parseServerResponses(final AsyncHttpResponse resp, JSONObject result, Exception e, String activityID) {
    List<ServerResponse> serverResponses = new ArrayList<ServerResponse>();

    if (resp == null || result == null) {
      log.e("Unable to process result because it is null!");
      serverResponses.add(new ServerResponse());
        serverResponses.get(0).setActivityID(activityID);
        serverResponses.get(0).setErrors("Unable to process result because it is null!");
    } else {
        serverResponses = produceErrors(result);
        if (e != null)
          serverResponses.add(getBelnovelServerResponseFromErrors(e.getMessage(), 0, null, activityID));
      }

    return serverResponses;
  }

  /**
   * When either the response or the body is null, the fixed error text is used and e is not
   * consulted. Otherwise the status code always comes from resp, and the body is parsed only when
   * no exception was raised.
   */
  private ServerResponse parseServerResponse(final AsyncHttpResponse resp, JSONObject result, Exception e, String activityID) {
    ServerResponse serverResponse = null;

    if (resp == null || result == null) {
      log.e("Unable to process result because it is null!");
      serverResponse = new ServerResponse();
      serverResponse.setActivityID(activityID);
      serverResponse.setErrors("Unable to process result because it is null!");
    } else {
      int resultCode = resp.code();
      if (e == null) {
        // The whole reply body is deserialized into ServerResponse, so any matching fields it
        // contains are copied in before the activity ID and code are set.
        serverResponse = gson.fromJson(result.toString(), ServerResponse.class);
        serverResponse.setActivityID(activityID);
        serverResponse.setCode(resultCode);
      } else {
        serverResponse = new ServerResponse();
        serverResponse.setMessage(e.getMessage());
        serverResponse.setCode(resultCode);
        serverResponse.setActivityID(activityID);
      }
    }

    return serverResponse;
  }

  /**
   * Same branching as parseServerResponse, but deserializes into MediaServerResponse so that its
   * media field can be filled from the reply.
   */
  private MediaServerResponse parseMediaServerResponse(final AsyncHttpResponse resp, JSONObject result, Exception e, String activityID) {
    MediaServerResponse serverResponse = null;

    if (resp == null || result == null) {
      log.e("Unable to process result because it is null!");
      serverResponse = new MediaServerResponse();
      serverResponse.setActivityID(activityID);
      serverResponse.setErrors("Unable to process result because it is null!");
    } else {
      int resultCode = resp.code();
      if (e == null) {
        serverResponse = gson.fromJson(result.toString(), MediaServerResponse.class);
        serverResponse.setActivityID(activityID);
        serverResponse.setCode(resultCode);
      } else {
        serverResponse = new MediaServerResponse();
        serverResponse.setMessage(e.getMessage());
        serverResponse.setCode(resultCode);
        serverResponse.setActivityID(activityID);
      }
    }

    return serverResponse;
  }

  /**
   * Returns null when the record is usable; otherwise returns the first failing rule, checking a
   * null record before its type.
   */
  private APIErrorCode validateBasicRequestRecordData(Record record) {
    APIErrorCode errorCode = null;

    if (record == null) {
      errorCode = APIErrorCode.APIErrorCodeMissingRecord;
    } else if (record.getRecordType().equals(Record.RecordType.None)) {
      errorCode = APIErrorCode.APIErrorCodeInvalidRecordType;
    }

    return errorCode;
  }

  /**
   * Used by parseServerResponses, which passes code 0 and null errors when it records an
   * exception.
   */
  private ServerResponse getBelnovelServerResponseFromErrors(String message, int code, String errors, String activityID) {
    ServerResponse serverResponse = new ServerResponse();
    serverResponse.setActivityID(activityID);
    serverResponse.setCode(code);
    serverResponse.setMessage(message);
    serverResponse.setErrors(errors);
    return serverResponse;
  }

  /**
   * Adds no rules beyond the basic check; posting and upserting both use it.
   */
  private APIErrorCode validateAddRequestRecordData(Record record) {
    return validateBasicRequestRecordData(record);
  }

  private APIErrorCode validateUpdateRequestRecordData(Record record) {
    APIErrorCode errorCode = validateBasicRequestRecordData(record);
    if (errorCode == null) {
      // Runs only after the basic check has passed, so record is non-null here. Only an exact
      // empty string counts as a missing ID.
      if (record.getRecordID().equals("")) {
        errorCode = APIErrorCode.APIErrorCodeMissingRecordID;
      }
    }
    return errorCode;
  }

  /**
   * Checks, in order, for a null list, an empty list and a null first element, because the first
   * element's type is read before the loop. The loop then applies the basic check to each record,
   * the first one included, and stops at the first error, so a null record later in the list
   * yields APIErrorCodeMissingRecord.
   */
  private APIErrorCode validateMultipleAddRequestRecordData(ArrayList<Record> records) {
    APIErrorCode errorCode = null;

    if (records == null) {
      errorCode = APIErrorCode.APIErrorCodeMissingRecord;
    } else if (records.isEmpty()) {
      errorCode = APIErrorCode.APIErrorCodeInvalidRecords;
    } else if (records.get(0) == null) {
      errorCode = APIErrorCode.APIErrorCodeMissingRecord;
    } else {
      // every record must be valid and share the first record's type
      Record.RecordType recordType = records.get(0).getRecordType();
      for (Record record : records) {
        errorCode = validateBasicRequestRecordData(record);
        if (errorCode != null) {
          break;
        }

        // Enum constants are singletons, so identity comparison is enough to detect a type
        // mismatch.
        if(recordType != record.getRecordType()) {
          errorCode = APIErrorCode.APIErrorCodeMismatchedRecordTypes;
          break;
        }
      }
    }

    return errorCode;
  }

  private String getAPIErrorCodeString(APIErrorCode errorCode) {
    // Callers pass only non-null codes; each of the five constants has a case, and the empty
    // default string is returned only if a constant is ever added without a matching case.
    Resources resources = BelnovelMobile.getApplicationContext().getResources();
    String resultString = "";

    // The messages come from the application's string resources, so BelnovelMobile must have an
    // application context set before any validation failure is reported.
    switch(errorCode) {
      case APIErrorCodeInvalidRecords:
        resultString = resources.getString(R.string.APIErrorCodeInvalidRecords);
        break;
      case APIErrorCodeInvalidRecordType:
        resultString = resources.getString(R.string.APIErrorCodeInvalidRecordType);
        break;
      case APIErrorCodeMissingRecordID:
        resultString = resources.getString(R.string.APIErrorCodeMissingRecordID);
        break;
      case APIErrorCodeMissingRecord:
        resultString = resources.getString(R.string.APIErrorCodeMissingRecord);
        break;
      case APIErrorCodeMismatchedRecordTypes:
        resultString = resources.getString(R.string.APIErrorCodeMismatchedRecordTypes);
        break;
    }

    return resultString;
  }

  /**
   * Returns the record under the first non-None type whose name is a key in the reply, using that
   * type's record class. If the value under that key is not a JSON object, the error is logged and
   * the search moves on to later types. If no key matches, null is returned.
   */
  Record produceRecord(JSONObject responseJsonObject) {
    Record record = null;

    if (responseJsonObject != null) {
      for (Record.RecordType recordType : Record.RecordType.values()) {
        if (recordType != Record.RecordType.None && responseJsonObject.has(recordType.getTypeName())) {
          try {
            record = gson.fromJson(responseJsonObject.getJSONObject(recordType.getTypeName()).toString(), recordType.getRecordClass());
            break;
          } catch (JSONException e) {
            log.e("[HTTP] Deserialize JsonSyntaxException " + e.toString());
          }
        }
      }
    }

    return record;
  }

  /**
   * Unlike produceRecord, the loop stops at the first matching key even when parsing fails. In
   * that case, or when no key matches, the empty list is returned.
   */
  List<Record> produceRecords(JSONObject responseJsonObject) {
    List<Record> records = new ArrayList<Record>();

    for (Record.RecordType recordType : Record.RecordType.values()) {
      if (recordType != Record.RecordType.None && responseJsonObject != null &&
          responseJsonObject.has(recordType.getTypeName())) {
        try {
          // Arrays.asList wraps the deserialized array in a fixed-size list.
          records = Arrays.asList(gson.fromJson(responseJsonObject.getJSONArray(recordType.getTypeName()).toString(), recordType.getRecordArrayClass()));
        } catch (JSONException e) {
          log.e(e);
        }
        break;
      }
    }

    return records;
  }

  /**
   * Reads the "errors" array into ServerResponse objects. If the key is absent or is not an array,
   * org.json raises JSONException, which is logged, and an empty list is returned.
   */
  List<ServerResponse> produceErrors(JSONObject errorsJsonObject) {
    List<ServerResponse> serverResponses = new ArrayList<ServerResponse>();

    if(errorsJsonObject != null) {
      try {
        if (errorsJsonObject.getJSONArray(ERRORS) != null) {
          serverResponses = Arrays.asList(gson.fromJson(errorsJsonObject.getJSONArray(ERRORS).toString(), ServerResponse[].class));
        }
      } catch (JSONException e) {
        log.e(e);
      }
    }

    return serverResponses;
  }

  /**
   * Local validation outcomes; getAPIErrorCodeString maps each one to a string resource of the
   * same name.
   */
  public enum APIErrorCode {
    APIErrorCodeInvalidRecords,
    APIErrorCodeInvalidRecordType,
    APIErrorCodeMissingRecordID,
    APIErrorCodeMissingRecord,
    APIErrorCodeMismatchedRecordTypes
  }
}
