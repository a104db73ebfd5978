package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Answers of APIClient's calls. They run on the HTTP client's thread.
 */
public interface APIClientListener {
    void recordResponse(Record record, ServerResponse serverResponse);

    void multiRecordResponse(List<Record> records, List<ServerResponse> serverResponses);

    void deleteRecordResponse(ServerResponse serverResponse);
}
