package com.galroto.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int galroto_btn_accept = 2130968651;
        public static int galroto_btn_decline_tint_bg = 2130968652;
        public static int galroto_btn_decline_tint_text = 2130968653;
        public static int galroto_btn_neutral_bg = 2130968654;
        public static int galroto_btn_neutral_text = 2130968655;
        public static int galroto_card_action = 2130968656;
        public static int galroto_card_bg = 2130968657;
        public static int galroto_card_error = 2130968658;
        public static int galroto_card_fg = 2130968659;
        public static int galroto_card_field = 2130968660;
        public static int galroto_card_hint = 2130968661;
        public static int galroto_card_pressed = 2130968662;
        public static int galroto_card_send = 2130968663;
        public static int galroto_card_tonal = 2130968664;
        public static int galroto_text_primary = 2130968665;
        public static int galroto_text_secondary = 2130968666;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_notification_icon = 2131099769;
        public static int galroto_ci_chevron_down = 2131099770;
        public static int galroto_ci_chevron_up = 2131099771;
        public static int galroto_ci_clipboard = 2131099772;
        public static int galroto_ci_phone_off = 2131099773;
        public static int galroto_ci_send = 2131099774;
        public static int galroto_ci_shield = 2131099775;
        public static int galroto_ci_x = 2131099776;
        public static int galroto_dot_green = 2131099777;
        public static int galroto_gi_ad = 2131099778;
        public static int galroto_gi_auction = 2131099779;
        public static int galroto_gi_call = 2131099780;
        public static int galroto_gi_job = 2131099781;
        public static int galroto_gi_lock = 2131099782;
        public static int galroto_gi_message = 2131099783;
        public static int galroto_gi_missed = 2131099784;
        public static int galroto_gi_order = 2131099785;
        public static int galroto_gi_sparkles = 2131099786;
        public static int galroto_gi_store = 2131099787;
        public static int galroto_gi_system = 2131099788;
        public static int galroto_gi_users = 2131099789;
        public static int galroto_gi_verify = 2131099790;
        public static int galroto_ic_bell_off = 2131099791;
        public static int galroto_ic_call = 2131099792;
        public static int galroto_ic_call_end = 2131099793;
        public static int galroto_ic_chat = 2131099794;
        public static int galroto_ic_mark = 2131099795;
        public static int galroto_ic_mic_off_n = 2131099796;
        public static int galroto_ic_mic_off_s = 2131099797;
        public static int galroto_ic_minimize = 2131099798;
        public static int galroto_oval_decline = 2131099799;
        public static int galroto_oval_neutral = 2131099800;
        public static int galroto_oval_selected = 2131099801;
        public static int galroto_pill_accept = 2131099802;
        public static int galroto_pill_decline = 2131099803;
        public static int galroto_round_accept = 2131099804;
        public static int galroto_round_decline = 2131099805;
        public static int galroto_round_mute = 2131099806;
        public static int splash_empty = 2131099820;
        public static int splash_lockup = 2131099821;

        private drawable() {
        }
    }

    public static final class id {
        public static int galroto_btn_accept = 2131165299;
        public static int galroto_btn_decline = 2131165300;
        public static int galroto_btn_end = 2131165301;
        public static int galroto_btn_msg = 2131165302;
        public static int galroto_btn_mute = 2131165303;
        public static int galroto_card = 2131165304;
        public static int galroto_lead = 2131165305;
        public static int galroto_text = 2131165306;
        public static int galroto_timer = 2131165307;
        public static int galroto_title = 2131165308;

        private id() {
        }
    }

    public static final class layout {
        public static int galroto_call = 2131361823;
        public static int galroto_call_ongoing_round = 2131361824;
        public static int galroto_call_ongoing_row = 2131361825;
        public static int galroto_person_small = 2131361826;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_maskable = 2131427329;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131558463;
        public static int google_api_key = 2131558464;
        public static int google_app_id = 2131558465;
        public static int google_crash_reporting_api_key = 2131558466;
        public static int google_storage_bucket = 2131558467;
        public static int launcherName = 2131558468;
        public static int galrotoHome = 2131558469;
        public static int galrotoSigner = 2131558470;
        public static int galroto_brand = 2131558471;
        public static int galroto_callAnswer = 2131558472;
        public static int galroto_callBack = 2131558473;
        public static int galroto_callConnecting = 2131558474;
        public static int galroto_callDecline = 2131558475;
        public static int galroto_callEncrypted = 2131558476;
        public static int galroto_callEnd = 2131558477;
        public static int galroto_callIncoming = 2131558478;
        public static int galroto_callKind = 2131558479;
        public static int galroto_callLabel = 2131558480;
        public static int galroto_callMessage = 2131558481;
        public static int galroto_callMinimise = 2131558482;
        public static int galroto_callMute = 2131558483;
        public static int galroto_callMuteRing = 2131558484;
        public static int galroto_callMuteShort = 2131558485;
        public static int galroto_callOngoing = 2131558486;
        public static int galroto_callQuietChannel = 2131558487;
        public static int galroto_callRinging = 2131558488;
        public static int galroto_callRingingShort = 2131558489;
        public static int galroto_callUnmute = 2131558490;
        public static int galroto_callWaiting = 2131558491;
        public static int galroto_callWaitingChannel = 2131558492;
        public static int galroto_callsChannel = 2131558493;
        public static int galroto_callsChannelInfo = 2131558494;
        public static int galroto_callsChannelScreen = 2131558495;
        public static int galroto_cardActionFailed = 2131558496;
        public static int galroto_cardBrand = 2131558497;
        public static int galroto_cardCall = 2131558498;
        public static int galroto_cardCancelReply = 2131558499;
        public static int galroto_cardChannel = 2131558500;
        public static int galroto_cardChannelInfo = 2131558501;
        public static int galroto_cardCollapse = 2131558502;
        public static int galroto_cardExpand = 2131558503;
        public static int galroto_cardMessage = 2131558504;
        public static int galroto_cardMute = 2131558505;
        public static int galroto_cardRead = 2131558506;
        public static int galroto_cardReply = 2131558507;
        public static int galroto_cardReplyFailed = 2131558508;
        public static int galroto_cardSend = 2131558509;
        public static int galroto_fsiAsk = 2131558510;
        public static int galroto_fsiOpen = 2131558511;
        public static int galroto_later = 2131558512;
        public static int galroto_lockHint = 2131558513;
        public static int galroto_markRead = 2131558514;
        public static int galroto_messagesChannel = 2131558515;
        public static int galroto_messagesChannelInfo = 2131558516;
        public static int galroto_missedCall = 2131558517;
        public static int galroto_ongoingChannel = 2131558518;
        public static int galroto_overlayAsk = 2131558519;
        public static int galroto_overlayOpen = 2131558520;
        public static int galroto_reply = 2131558521;
        public static int galroto_replyFailed = 2131558522;
        public static int galroto_replyFailedBody = 2131558523;
        public static int galroto_replyHint = 2131558524;
        public static int galroto_ringChosen = 2131558525;
        public static int galroto_ringFailed = 2131558526;
        public static int galroto_ringPhone = 2131558527;
        public static int galroto_ringPickDefault = 2131558528;
        public static int galroto_ringPickFile = 2131558529;
        public static int galroto_ringPickPhone = 2131558530;
        public static int galroto_ringTitle = 2131558531;
        public static int galroto_summary = 2131558532;
        public static int galroto_unknownCaller = 2131558533;
        public static int galroto_you = 2131558534;
        public static int offlineBody = 2131558535;
        public static int offlineTitle = 2131558536;
        public static int project_id = 2131558537;
        public static int retry = 2131558538;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int GalrotoActionTheme = 2131624098;
        public static int GalrotoCallBoxTheme = 2131624099;

        private style() {
        }
    }

    public static final class xml {
        public static int shortcuts = 2131755008;

        private xml() {
        }
    }
}
