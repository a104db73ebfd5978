package com.belnovel.mobile.ble;

public final class R {
    public static final class string {
        public static final int APIErrorCodeInvalidRecordType = 2131099668;
        public static final int APIErrorCodeInvalidRecords = 2131099669;
        public static final int APIErrorCodeMismatchedRecordTypes = 2131099670;
        public static final int APIErrorCodeMissingRecord = 2131099671;
        public static final int APIErrorCodeMissingRecordID = 2131099672;
        public static final int AuthorizationNewUserUrl = 2131099673;
        public static final int BluetoothTurnedOff = 2131099674;
        public static final int CommunicationFailure = 2131099675;
        public static final int ConnectionFailure = 2131099676;
        public static final int ConnectionTimeout = 2131099677;
        public static final int Duplicate = 2131099678;
        public static final int InvalidPermissions = 2131099679;
        public static final int NoReading = 2131099680;
        public static final int NoUser = 2131099681;
        public static final int PairingFailure = 2131099682;
        public static final int ReadingTimeout = 2131099683;
        public static final int BelnovelErrorInvalidPin = 2131099684;
        public static final int BelnovelErrorNone = 2131099685;
        public static final int BelnovelErrorUnknown = 2131099686;
        public static final int app_name = 2131099689;
        public static final int error_code_cancelled = 2131099690;
    }
}
