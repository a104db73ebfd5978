package com.belnovel.mobile.ocr;

/**
 * Belnovel Mobile SDK OCR Resources File
 */
public final class R {
    public R() {}

    public static final class string
    {
        public string() {
        }

        public static final int APIErrorCodeInvalidRecordType = 2131099668;
        public static final int APIErrorCodeInvalidRecords = 2131099669;
        public static final int APIErrorCodeMismatchedRecordTypes = 2131099670;
        public static final int APIErrorCodeMissingRecord = 2131099671;
        public static final int APIErrorCodeMissingRecordID = 2131099672;
        public static final int BelnovelOCROverlayContentDescription = 2131099687;
        public static final int app_name = 2131099689;
    }

    public static final class layout
    {
        public layout() {
        }

        public static final int activity_ocr = 2130968576;
        public static final int fragment_belnovel_ocr = 2130968577;
    }

    public static final class id
    {
        public id() {}

        public static final int background_texture = 2131427365;
        public static final int debugPreview = 2131427370;
        public static final int ocr_container = 2131427363;
        public static final int overlay = 2131427369;
        public static final int preview_bounds = 2131427364;
        public static final int texture = 2131427366;
        public static final int viewfinder = 2131427368;
        public static final int viewfinder_container = 2131427367;
    }

    public static final class drawable
    {
        public drawable() {}

        public static final int belnovel_ocr_viewfinder = 2130837536;
    }

    public static final class dimen {
        public dimen() {}

        public static final int activity_horizontal_margin = 2131230724;
        public static final int activity_vertical_margin = 2131230725;
        public static final int ocr_result_text_bottom_spacer = 2131230742;
        public static final int ocr_result_text_size = 2131230743;
        public static final int ocr_viewfinder_default_padding = 2131230744;
        public static final int ocr_viewfinder_line_width = 2131230745;
    }

    public static final class color {
        public color() {}

        public static final int ocr_viewfinder_color = 2131296268;
    }
}
