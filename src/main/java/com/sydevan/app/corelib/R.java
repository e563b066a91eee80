package com.sydevan.app.corelib;

public final class R {

    private R() {}

    public static final class array {

        private array() {}

        public static final int LiveStatus_TrackingValues = 2130837504;

        public static final int SettingsVQ_EncoderOptions = 2130837505;

        public static final int SettingsVQ_EncoderValues = 2130837506;

        public static final int SettingsVQ_FormatOptions = 2130837507;

        public static final int SettingsVQ_FormatValues = 2130837508;

        public static final int SettingsVQ_GenderOptions = 2130837509;

        public static final int SettingsVQ_GenderValues = 2130837510;

        public static final int SettingsVQ_LanguageOptions = 2130837511;

        public static final int SettingsVQ_LanguageValues = 2130837512;

        public static final int SettingsVQ_LevelOptions = 2130837513;

        public static final int SettingsVQ_LevelValues = 2130837514;

        public static final int SettingsVQ_SampleOptions = 2130837515;

        public static final int SettingsVQ_SampleValues = 2130837516;

        public static final int SettingsVQ_SourceOptions = 2130837517;

        public static final int SettingsVQ_SourceValues = 2130837518;

        public static final int Settings_Map_DateRanges = 2130837519;

        public static final int Settings_Profile = 2130837520;

        public static final int Settings_TravelDetectModes = 2130837521;

        public static final int Settings_TravelDetectValues = 2130837522;

        public static final int Settings_UsageProfileNames = 2130837523;

        public static final int Settings_UsageProfileValues = 2130837524;

        public static final int dashboard_didyouknow_messages = 2130837525;

        public static final int recorddlg_cov_interval_values = 2130837526;

        public static final int recorddlg_interval_values = 2130837527;

        public static final int schedule_interval = 2130837529;

        public static final int start_schedule = 2130837530;

        public static final int survey_answers1 = 2130837531;

        public static final int survey_answers2 = 2130837532;

        public static final int survey_answers3 = 2130837533;

        public static final int survey_answers4 = 2130837534;

        public static final int survey_questions = 2130837535;

    }

    public static final class attr {

        private attr() {}

        public static final int buttonSize = 2130903040;

        public static final int circleCrop = 2130903041;

        public static final int colorScheme = 2130903042;

        public static final int imageAspectRatio = 2130903043;

        public static final int imageAspectRatioAdjust = 2130903044;

        public static final int scopeUris = 2130903045;

    }

    public static final class bool {

        private bool() {}

        /**
         * Are check ins allowed?
         */
        public static final int ALLOW_CHECK_INS = 2130968576;

        /**
         * Allow the use of full wake locks that keep the CPU running even when the screen is off
         */
        public static final int ALLOW_FULL_WAKELOCK = 2130968577;

        /**
         * Can allow landscape orientation for tablets with wide screens?
         */
        public static final int ALLOW_LANDSCAPE_FOR_TABLET = 2130968578;

        /**
         * Allow foreground execution for background service
         */
        public static final int ALLOW_SERVICE_FOREGROUND = 2130968579;

        /**
         * Allows the ability to start on boot
         */
        public static final int ALLOW_START_ON_BOOT = 2130968580;

        /**
         * Allows service mode
         */
        public static final int ALLOW_SVCMODE = 2130968581;

        /**
         * Allow tracking of data activity state
         */
        public static final int ALLOW_TRACK_DATAACTIVITY = 2130968582;

        /**
         * Does the Nerd Mode charts have full width?
         */
        public static final int CUSTOM_NERD_CHART_FULL_WIDTH = 2130968584;

    }

    public static final class color {

        private color() {}

        public static final int common_google_signin_btn_text_dark = 2131034116;

        public static final int common_google_signin_btn_text_dark_default = 2131034117;

        public static final int common_google_signin_btn_text_dark_disabled = 2131034118;

        public static final int common_google_signin_btn_text_dark_focused = 2131034119;

        public static final int common_google_signin_btn_text_dark_pressed = 2131034120;

        public static final int common_google_signin_btn_text_light = 2131034121;

        public static final int common_google_signin_btn_text_light_default = 2131034122;

        public static final int common_google_signin_btn_text_light_disabled = 2131034123;

        public static final int common_google_signin_btn_text_light_focused = 2131034124;

        public static final int common_google_signin_btn_text_light_pressed = 2131034125;

        public static final int common_google_signin_btn_tint = 2131034126;

        public static final int title_background = 2131034146;

    }

    public static final class drawable {

        private drawable() {}

        /**
         * The background for the action bar
         */
        public static final int action_bar_custom_bg = 2131165192;

        /**
         * The logo for the action bar
         */
        public static final int action_bar_custom_logo = 2131165193;

        /**
         * The logo for the action bar
         */
        public static final int action_bar_logo = 2131165194;

        public static final int common_full_open_on_phone = 2131165236;

        public static final int common_google_signin_btn_icon_dark = 2131165237;

        public static final int common_google_signin_btn_icon_dark_focused = 2131165238;

        public static final int common_google_signin_btn_icon_dark_normal = 2131165239;

        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165240;

        public static final int common_google_signin_btn_icon_disabled = 2131165241;

        public static final int common_google_signin_btn_icon_light = 2131165242;

        public static final int common_google_signin_btn_icon_light_focused = 2131165243;

        public static final int common_google_signin_btn_icon_light_normal = 2131165244;

        public static final int common_google_signin_btn_icon_light_normal_background = 2131165245;

        public static final int common_google_signin_btn_text_dark = 2131165246;

        public static final int common_google_signin_btn_text_dark_focused = 2131165247;

        public static final int common_google_signin_btn_text_dark_normal = 2131165248;

        public static final int common_google_signin_btn_text_dark_normal_background = 2131165249;

        public static final int common_google_signin_btn_text_disabled = 2131165250;

        public static final int common_google_signin_btn_text_light = 2131165251;

        public static final int common_google_signin_btn_text_light_focused = 2131165252;

        public static final int common_google_signin_btn_text_light_normal = 2131165253;

        public static final int common_google_signin_btn_text_light_normal_background = 2131165254;

        public static final int flat_pin_2g_ver2 = 2131165367;

        public static final int flat_pin_3g_ver2 = 2131165368;

        public static final int flat_pin_call_ended_ver2 = 2131165370;

        public static final int flat_pin_complete_call_ver2 = 2131165371;

        public static final int flat_pin_connectivity = 2131165372;

        public static final int flat_pin_dropped_call_ver2 = 2131165375;

        public static final int flat_pin_dropped_selected = 2131165376;

        public static final int flat_pin_failed_call_selected = 2131165377;

        public static final int flat_pin_failed_call_ver2 = 2131165378;

        public static final int flat_pin_lte_ver2 = 2131165379;

        public static final int flat_pin_no_2g_selected = 2131165380;

        public static final int flat_pin_no_2g_ver2 = 2131165381;

        public static final int flat_pin_no_3g_select = 2131165382;

        public static final int flat_pin_no_3g_ver2 = 2131165383;

        public static final int flat_pin_no_lte_selected = 2131165385;

        public static final int flat_pin_no_lte_ver2 = 2131165386;

        public static final int flat_pin_no_service_selected = 2131165387;

        public static final int flat_pin_no_service_ver2 = 2131165388;

        public static final int flat_pin_passive_speed_test = 2131165391;

        public static final int flat_pin_sampling = 2131165392;

        public static final int flat_pin_service_ver2 = 2131165393;

        public static final int flat_pin_speed_test_ver2 = 2131165394;

        public static final int flat_pin_update_ver2 = 2131165396;

        public static final int flat_pin_wifi_connected = 2131165397;

        public static final int flat_pin_wifi_disconnected = 2131165398;

        public static final int googleg_disabled_color_18 = 2131165401;

        public static final int googleg_standard_color_18 = 2131165402;

        public static final int ic_action_back_icon = 2131165414;

        public static final int ic_action_back_icon_dark = 2131165415;

        public static final int ic_action_history_icon = 2131165416;

        public static final int ic_action_history_icon_dark = 2131165417;

        public static final int ic_action_location_icon_dark = 2131165419;

        public static final int ic_action_menu_icon = 2131165420;

        public static final int ic_action_menu_icon_dark = 2131165421;

        public static final int ic_action_share_icon = 2131165422;

        public static final int ic_action_share_icon_dark = 2131165423;

        public static final int ic_stat_connectivity_dark = 2131165443;

        /**
         * Icon for alphabet 'D' used when we have a connection issue in the lock screen widget
         */
        public static final int ic_stat_disconnect = 2131165445;

        public static final int ic_stat_disconnect_call_icon_dark = 2131165447;

        /**
         * Icon for alphabet 'D' used when we have a dropped call in the lock screen widget
         */
        public static final int ic_stat_dropped = 2131165448;

        public static final int ic_stat_dropped_call_icon_dark = 2131165450;

        public static final int ic_stat_eventicon_connectcall_dark = 2131165452;

        public static final int ic_stat_eventicon_gain2g_dark = 2131165454;

        public static final int ic_stat_eventicon_gain3g_dark = 2131165456;

        public static final int ic_stat_eventicon_gainlte_dark = 2131165460;

        public static final int ic_stat_failed_call_icon_dark = 2131165462;

        public static final int ic_stat_mmcactive = 2131165467;

        public static final int ic_stat_mmcinactive = 2131165468;

        public static final int ic_stat_no_2g_icon_dark = 2131165470;

        public static final int ic_stat_no_3g_icon_dark = 2131165472;

        public static final int ic_stat_no_lte_icon_dark = 2131165477;

        public static final int ic_stat_no_service_dark = 2131165479;

        public static final int ic_stat_no_wifi_dark = 2131165480;

        /**
         * Icon appearing in the MMC monitoring notification when the service is fully collecting signal data
         * and recording events
         */
        public static final int ic_stat_notification_icon = 2131165481;

        /**
         * Icon appearing in the MMC monitoring notification when the service is paused
         */
        public static final int ic_stat_notification_icon_innactive = 2131165482;

        public static final int ic_stat_samples_dark = 2131165485;

        public static final int ic_stat_service_dark = 2131165487;

        public static final int ic_stat_speed_test_dark = 2131165489;

        public static final int ic_stat_update_dark = 2131165491;

        public static final int ic_stat_wifi_dark = 2131165492;

        public static final int ic_train_station = 2131165493;

        public static final int icon_144x144 = 2131165496;

        public static final int icon_map_connectivity = 2131165498;

        public static final int icon_map_passive_speed_test = 2131165499;

        public static final int icon_map_sampling = 2131165500;

        public static final int icon_map_train_station = 2131165501;

        public static final int icon_map_wifi_connected = 2131165502;

        public static final int icon_map_wifi_disconnected = 2131165503;

        public static final int mapicon_event_cluster = 2131165518;

        public static final int mapicon_event_connect = 2131165519;

        public static final int mapicon_event_disconnect = 2131165521;

        public static final int mapicon_event_droppedcall = 2131165522;

        public static final int mapicon_event_failedcall = 2131165523;

        public static final int mapicon_event_gain2g = 2131165524;

        public static final int mapicon_event_gain3g = 2131165525;

        public static final int mapicon_event_gainlte = 2131165527;

        public static final int mapicon_event_gainservice = 2131165528;

        public static final int mapicon_event_lost2g = 2131165529;

        public static final int mapicon_event_lost3g = 2131165530;

        public static final int mapicon_event_lostlte = 2131165532;

        public static final int mapicon_event_lostservice = 2131165533;

        public static final int mapicon_event_speedtest = 2131165536;

        public static final int mapicon_event_update = 2131165538;

        public static final int old_img_tracking_32 = 2131165651;

        public static final int train_station_icon_ts = 2131165789;

    }

    public static final class id {

        private id() {}

        public static final int action_share = 2131230826;

        public static final int actionBarBackButton = 2131230822;

        public static final int actionBarLogo = 2131230824;

        public static final int actionbarShareIcon = 2131230835;

        public static final int actionbartitle = 2131230838;

        public static final int adjust_height = 2131230843;

        public static final int adjust_width = 2131230844;

        public static final int askName = 2131230858;

        public static final int auto = 2131230861;

        public static final int busyIndicator = 2131230872;

        public static final int buttonCancel = 2131230874;

        public static final int buttonShare = 2131230879;

        public static final int centralBackground = 2131230887;

        public static final int checkEmailLinks = 2131230894;

        public static final int dark = 2131230913;

        public static final int date = 2131230941;

        public static final int editName = 2131230969;

        public static final int editShortName = 2131230970;

        public static final int eventhistoryContainer = 2131230997;

        public static final int eventhistory_date = 2131230998;

        public static final int eventhistory_emptymessage = 2131230999;

        public static final int eventhistory_icon = 2131231000;

        public static final int eventhistory_location = 2131231001;

        public static final int eventhistory_time = 2131231002;

        public static final int eventhistory_type = 2131231003;

        public static final int fragment_container = 2131231021;

        public static final int historyList = 2131231038;

        public static final int horizontalSeparator = 2131231041;

        public static final int icon_only = 2131231043;

        public static final int imageScreen = 2131231045;

        public static final int light = 2131231081;

        public static final int none = 2131231145;

        public static final int prepareShare = 2131231157;

        public static final int scallingWrapepr = 2131231198;

        public static final int shortName = 2131231222;

        public static final int standard = 2131231259;

        public static final int text = 2131231306;

        public static final int topButtons = 2131231331;

        public static final int topactionbarLayout = 2131231333;

        public static final int topactionbarLine = 2131231334;

        public static final int upperBackground = 2131231392;

        public static final int webView = 2131231408;

        public static final int webtest_container = 2131231410;

        public static final int wide = 2131231413;

    }

    public static final class integer {

        private integer() {}

        /**
         * Custom background resource for non-menu screens
         */
        public static final int CUSTOM_BACKGROUND = 2131296259;

        /**
         * Names that are displayed on the compare screen
         */
        public static final int CUSTOM_COMPARENAMES = 2131296260;

        /**
         * Custom mapping of V3 Json to specific event type and images
         */
        public static final int CUSTOM_EVENTNAMES = 2131296265;

        /**
         * Controls background layout resource
         */
        public static final int CUSTOM_NERD_CHART_BG = 2131296267;

        /**
         * Controls foreground layout resource
         */
        public static final int CUSTOM_NERD_CHART_FG = 2131296268;

        /**
         * Specifies which icon is show for the MMC_Custom_Notifier class
         */
        public static final int CUSTOM_NOTIFIER = 2131296269;

        /**
         * Custom background resource for menu items
         */
        public static final int CUSTOM_SATELLITE_BG = 2131296276;

        public static final int CUSTOM_SOCIALTEXT = 2131296277;

        /**
         * Custom start button resource
         */
        public static final int CUSTOM_STARTBUTTON = 2131296279;

        /**
         * Custom logo for splash page
         */
        public static final int CUSTOM_TITLELOGO = 2131296280;

        /**
         * Used to replace string titles with customized versions
         */
        public static final int CUSTOM_TITLES = 2131296281;

        /**
         * Allows the background image to be changed for the title bar
         */
        public static final int CUSTOM_TITLE_BACKIMAGE = 2131296282;

        /**
         * Allows the icon to be specified for the MMC Notification
         */
        public static final int MMC_NOTIFICATION_INT = 2131296301;

        /**
         * The number of tweets to send 0: for no tweets, 1: for just tweet 2: tweet + 1st email 3: tweet + all
         * emails
         */
        public static final int SHARE_TWITTER = 2131296305;

        /**
         * Should a popup show when there is a drop?
         */
        public static final int SHOW_DROP_POPUP = 2131296306;

        public static final int google_play_services_version = 2131296309;

    }

    public static final class layout {

        private layout() {}

        public static final int call_details_web = 2131361798;

        public static final int callhistory = 2131361799;

        public static final int eventhistory_listitem = 2131361819;

        public static final int frag_eventhistory = 2131361820;

        public static final int share_naming = 2131361866;

    }

    public static final class menu {

        private menu() {}

        public static final int menu_share = 2131427333;

    }

    public static final class raw {

        private raw() {}

        public static final int bands = 2131492865;

        public static final int bandslte = 2131492866;

        public static final int giphy2 = 2131492867;

    }

    public static final class string {

        private string() {}

        /**
         * Description of the crash category
         */
        public static final int ACRA_CategoryName = 2131558400;

        /**
         * Instructions for disabling Device ID
         */
        public static final int ACRA_DeviceIdDisabled = 2131558401;

        /**
         * Label to send Device ID
         */
        public static final int ACRA_DeviceIdEnable = 2131558402;

        /**
         * Instructions for enabling Device ID
         */
        public static final int ACRA_DeviceIdEnabled = 2131558403;

        /**
         * Instructions for disabling the email link
         */
        public static final int ACRA_Disabled = 2131558404;

        /**
         * Brief explanation of where the crash report will be sent
         */
        public static final int ACRA_EmailSummary = 2131558405;

        /**
         * Label to send email
         */
        public static final int ACRA_Enable = 2131558406;

        /**
         * Instructions for enabling the email link
         */
        public static final int ACRA_Enabled = 2131558407;

        /**
         * Instructions for disabling SysLog
         */
        public static final int ACRA_SyslogDisabled = 2131558408;

        /**
         * Label to send Syslog
         */
        public static final int ACRA_SyslogEnable = 2131558409;

        /**
         * Instructions for enabling SysLog
         */
        public static final int ACRA_SyslogEnabled = 2131558410;

        /**
         * Label to use email
         */
        public static final int ACRA_UseEmail = 2131558411;

        public static final int BB10_Install = 2131558412;

        public static final int BB10_Install_Message = 2131558413;

        /**
         * CUSTOM_BACKGROUND_COLOR: The screen background color. Only used if CUSTOM_BACKGROUND resources is
         * set to 0 (a solid color instead of a background).
         */
        public static final int CUSTOM_BACKGROUND_COLOR = 2131558414;

        /**
         * DASH_BACKGROUND_COLOR: The screen background color on the dashboard. Only used if CUSTOM_BACKGROUND
         * resources is set to 0 (a solid color instead of a background).
         */
        public static final int CUSTOM_DASH_BACKGROUND_COLOR = 2131558417;

        /**
         * CUSTOM_FONT: If different from empty string, the custom font will be used for text views that
         * support a custom font
         */
        public static final int CUSTOM_FONT = 2131558418;

        public static final int Chart_CellIDs = 2131558420;

        public static final int Chart_Events = 2131558421;

        public static final int Chart_Locations = 2131558422;

        public static final int Chart_Measurements = 2131558423;

        public static final int Chart_SignalStrength = 2131558424;

        public static final int CustomText_StopTrack = 2131558425;

        public static final int CustomText_Track = 2131558426;

        public static final int CustomText_TrackEnds = 2131558427;

        public static final int Custom_Notification_call_dropped = 2131558428;

        public static final int Custom_Notification_call_failed = 2131558429;

        public static final int Custom_Notification_did_disconnect = 2131558430;

        public static final int Custom_Notification_did_dropped = 2131558431;

        public static final int Custom_Notification_did_failed = 2131558432;

        public static final int Custom_Notification_did_you_disconnect = 2131558433;

        public static final int Custom_Notification_did_you_drop = 2131558434;

        public static final int Custom_Notification_did_you_fail = 2131558435;

        /**
         * DASH_LABELCOLOR: The color for the titles 1-4 on the dashboard page
         */
        public static final int DASH_LABELCOLOR = 2131558436;

        public static final int EmailAddress_EmailExposion_long = 2131558439;

        public static final int EmailAddress_EmailExposion_new = 2131558440;

        public static final int EmailAddress_EmailExposion_new2 = 2131558441;

        public static final int EmailAddress_EmailExposion_short = 2131558442;

        public static final int EmailAddress_EmailPolicy_label = 2131558443;

        public static final int EmailAddress_PasswordConfirmInput_label = 2131558444;

        public static final int EmailAddress_PasswordExposion_long = 2131558445;

        public static final int EmailAddress_PasswordExposion_short = 2131558446;

        public static final int EmailAddress_TitleLeft = 2131558447;

        public static final int EmailAddress_TitleRight = 2131558448;

        public static final int GMLC_Error = 2131558449;

        public static final int GMLC_Off = 2131558450;

        public static final int GMLC_Requested = 2131558451;

        public static final int GMLC_Success = 2131558452;

        public static final int GMLC_Waiting = 2131558453;

        public static final int GPS_Disabled = 2131558454;

        public static final int GPS_Disabled_Message = 2131558455;

        public static final int GenericLabel_3G = 2131558456;

        public static final int GenericLabel_4G = 2131558457;

        public static final int GenericLabel_Cell = 2131558458;

        public static final int GenericLabel_Coverage = 2131558459;

        public static final int GenericLabel_Download = 2131558460;

        public static final int GenericLabel_Email = 2131558461;

        public static final int GenericLabel_LAC = 2131558462;

        public static final int GenericLabel_Latitude = 2131558463;

        public static final int GenericLabel_Longitude = 2131558464;

        public static final int GenericLabel_MCC = 2131558465;

        public static final int GenericLabel_MNC = 2131558466;

        public static final int GenericLabel_Password = 2131558467;

        public static final int GenericLabel_Rating = 2131558468;

        public static final int GenericLabel_Rating_Number = 2131558469;

        public static final int GenericLabel_Reason = 2131558470;

        public static final int GenericLabel_ReportError = 2131558471;

        public static final int GenericLabel_Signal = 2131558472;

        public static final int GenericLabel_Time = 2131558473;

        public static final int GenericLabel_UnexpectedException = 2131558474;

        public static final int GenericLabel_Upload = 2131558475;

        public static final int GenericLabel_Username = 2131558476;

        public static final int GenericLabel_Voice = 2131558477;

        public static final int GenericText_3G = 2131558478;

        public static final int GenericText_3G_Avg = 2131558479;

        public static final int GenericText_3G_Best = 2131558480;

        public static final int GenericText_4G = 2131558481;

        public static final int GenericText_Actions = 2131558482;

        public static final int GenericText_All = 2131558483;

        public static final int GenericText_AskStartService = 2131558484;

        public static final int GenericText_AskStartServiceDescription = 2131558485;

        public static final int GenericText_AskTwitter = 2131558486;

        public static final int GenericText_AskTwitterDescription = 2131558487;

        public static final int GenericText_Average = 2131558488;

        public static final int GenericText_AvgKbps = 2131558489;

        public static final int GenericText_Back = 2131558490;

        public static final int GenericText_Balanced = 2131558491;

        public static final int GenericText_Best = 2131558492;

        public static final int GenericText_BestKbps = 2131558493;

        public static final int GenericText_Call_logged = 2131558494;

        public static final int GenericText_Calls = 2131558495;

        public static final int GenericText_Cancel = 2131558496;

        public static final int GenericText_Change = 2131558497;

        public static final int GenericText_ClearLog = 2131558498;

        public static final int GenericText_ClearLogin = 2131558499;

        public static final int GenericText_Close = 2131558500;

        public static final int GenericText_ColdReset = 2131558501;

        /**
         * The service was restarted
         */
        public static final int GenericText_ColdStarted = 2131558502;

        public static final int GenericText_ConfirmStopTrack = 2131558503;

        public static final int GenericText_Connect = 2131558504;

        public static final int GenericText_Coverage = 2131558505;

        public static final int GenericText_Data = 2131558506;

        public static final int GenericText_DataSpeeds = 2131558507;

        public static final int GenericText_Detail = 2131558508;

        public static final int GenericText_Done = 2131558509;

        public static final int GenericText_Download = 2131558510;

        public static final int GenericText_EmailRaw = 2131558511;

        public static final int GenericText_EmailRaw2 = 2131558512;

        public static final int GenericText_EmailRawDescription = 2131558513;

        public static final int GenericText_EmailRequested = 2131558514;

        public static final int GenericText_Error = 2131558515;

        public static final int GenericText_Event = 2131558516;

        public static final int GenericText_Failed = 2131558517;

        public static final int GenericText_Finished = 2131558518;

        public static final int GenericText_Help = 2131558519;

        public static final int GenericText_History = 2131558521;

        public static final int GenericText_In = 2131558522;

        public static final int GenericText_Kbps = 2131558523;

        public static final int GenericText_LatencyTest = 2131558524;

        public static final int GenericText_Live = 2131558525;

        public static final int GenericText_Log = 2131558526;

        public static final int GenericText_LogOut = 2131558527;

        public static final int GenericText_Login = 2131558528;

        public static final int GenericText_Map = 2131558529;

        public static final int GenericText_MapIt = 2131558530;

        public static final int GenericText_MapTip = 2131558531;

        public static final int GenericText_Maximum = 2131558532;

        public static final int GenericText_Minimal = 2131558533;

        public static final int GenericText_Next = 2131558534;

        public static final int GenericText_No = 2131558535;

        public static final int GenericText_NoAskAgain = 2131558536;

        public static final int GenericText_None = 2131558537;

        public static final int GenericText_Not = 2131558538;

        public static final int GenericText_NumberFailed = 2131558539;

        public static final int GenericText_OK = 2131558540;

        public static final int GenericText_Open = 2131558541;

        public static final int GenericText_Options = 2131558542;

        public static final int GenericText_Overall = 2131558543;

        public static final int GenericText_Passive = 2131558544;

        public static final int GenericText_PercentageOfTotal = 2131558545;

        public static final int GenericText_PleaseWait = 2131558546;

        public static final int GenericText_Prev = 2131558547;

        public static final int GenericText_Quality = 2131558548;

        public static final int GenericText_Rating = 2131558549;

        public static final int GenericText_SMSTest = 2131558550;

        public static final int GenericText_SMSTestInProgress = 2131558551;

        public static final int GenericText_Save = 2131558552;

        public static final int GenericText_Scanning = 2131558553;

        public static final int GenericText_Send = 2131558554;

        public static final int GenericText_SendLogEmail = 2131558555;

        public static final int GenericText_Settings = 2131558556;

        public static final int GenericText_ShutDown = 2131558557;

        public static final int GenericText_ShutDownDescription = 2131558558;

        public static final int GenericText_ShutDownPrompt = 2131558559;

        public static final int GenericText_SignOutDescription = 2131558560;

        public static final int GenericText_SignOutPrompt = 2131558561;

        public static final int GenericText_Skip = 2131558562;

        public static final int GenericText_SpeedTip = 2131558563;

        public static final int GenericText_Stats = 2131558564;

        public static final int GenericText_Status = 2131558565;

        public static final int GenericText_StopTrack = 2131558566;

        public static final int GenericText_Stopped = 2131558567;

        public static final int GenericText_Test = 2131558568;

        public static final int GenericText_Track = 2131558570;

        public static final int GenericText_TrackEnds = 2131558571;

        public static final int GenericText_Unknown = 2131558573;

        public static final int GenericText_UnknownError = 2131558574;

        public static final int GenericText_UnknownHost = 2131558575;

        public static final int GenericText_Update = 2131558576;

        public static final int GenericText_Upload = 2131558577;

        public static final int GenericText_Voice = 2131558578;

        public static final int GenericText_VoiceQuality = 2131558579;

        public static final int GenericText_Yes = 2131558580;

        /**
         * HEADING_COLOR: The color for heading text across all screens.
         */
        public static final int HEADING_COLOR = 2131558581;

        public static final int LiveStatus_GPSCoarseFix = 2131558583;

        public static final int LiveStatus_GPSFineFix = 2131558584;

        public static final int LiveStatus_GPSFix = 2131558585;

        public static final int LiveStatus_GPSOFF = 2131558586;

        public static final int LiveStatus_GPSON = 2131558587;

        public static final int LiveStatus_GPSPartialFix = 2131558588;

        public static final int LiveStatus_Locating = 2131558589;

        public static final int LiveStatus_LocationStatus = 2131558590;

        public static final int LiveStatus_NetworkStatus = 2131558591;

        public static final int LiveStatus_SelectTrackingDuration = 2131558592;

        public static final int LiveStatus_SignalLTE = 2131558593;

        public static final int LiveStatus_SignalTrend = 2131558594;

        public static final int LiveStatus_dormant = 2131558595;

        public static final int LiveStatus_noactivty = 2131558596;

        public static final int LiveStatus_receiving = 2131558597;

        public static final int LiveStatus_sending = 2131558598;

        public static final int LiveStatus_sendrecv = 2131558599;

        public static final int MMC_Notification_StartMessage = 2131558600;

        public static final int MMC_Notification_call_dropped = 2131558601;

        public static final int MMC_Notification_call_failed = 2131558602;

        public static final int MMC_Notification_did_disconnect = 2131558603;

        public static final int MMC_Notification_did_dropped = 2131558604;

        public static final int MMC_Notification_did_failed = 2131558605;

        public static final int MMC_Notification_did_you_disconnect = 2131558606;

        public static final int MMC_Notification_did_you_drop = 2131558607;

        public static final int MMC_Notification_did_you_fail = 2131558608;

        public static final int MMC_Notification_locating = 2131558609;

        public static final int MMC_Notification_message = 2131558610;

        public static final int MMC_Notification_view_event = 2131558611;

        public static final int MMC_Notification_view_map = 2131558612;

        /**
         * The location on the internet from which static assets are served. If apps wish to have their own
         * static assets, they can change the url to point to a different location
         */
        public static final int MMC_STATIC_ASSET_URL = 2131558613;

        public static final int MMC_URL_CLOUD = 2131558614;

        public static final int MMC_URL_LIN = 2131558615;

        public static final int MMC_URL_SPEED = 2131558616;

        public static final int MMC_URL_WIN = 2131558617;

        public static final int MMC_WEBSOCKET_URL = 2131558618;

        public static final int Main_BtnGetStarted = 2131558619;

        public static final int Main_BtnLoginExisting = 2131558620;

        public static final int Map_LocationUnkown = 2131558621;

        public static final int NOTIFY_CLICK_TO_LAUNCH = 2131558622;

        public static final int NO_CONFIRMATION = 2131558623;

        public static final int Q10_Bar = 2131558624;

        public static final int Q10_Bar_Message = 2131558625;

        public static final int RecordingStart = 2131558627;

        /**
         * SCREEN_COLOR: The color for all the screens
         */
        public static final int SCREEN_COLOR = 2131558628;

        /**
         * SPEEDTEST_TOP_BACK_COLOR: The color for the top label of the speedtest screen
         */
        public static final int SPEEDTEST_TOP_BACK_COLOR = 2131558630;

        /**
         * SPEED_CUSTOM_LABEL_COLOR: The color for the labels in the speedtest screens.
         */
        public static final int SPEED_CUSTOM_LABEL_COLOR = 2131558631;

        public static final int Schedule_Interval = 2131558632;

        public static final int Schedule_StartTime = 2131558633;

        public static final int Schedule_Title = 2131558634;

        public static final int Setting_UserAccount = 2131558635;

        public static final int SettingsVQ_Encoder = 2131558638;

        public static final int SettingsVQ_EncoderSummary = 2131558639;

        public static final int SettingsVQ_Format = 2131558640;

        public static final int SettingsVQ_FormatSummary = 2131558641;

        public static final int SettingsVQ_Gender = 2131558642;

        public static final int SettingsVQ_GenderSummary = 2131558643;

        public static final int SettingsVQ_Language = 2131558644;

        public static final int SettingsVQ_LanguageSummary = 2131558645;

        public static final int SettingsVQ_Level = 2131558646;

        public static final int SettingsVQ_LevelSummary = 2131558647;

        public static final int SettingsVQ_LogPackets = 2131558648;

        public static final int SettingsVQ_Sample = 2131558649;

        public static final int SettingsVQ_SampleSummary = 2131558650;

        public static final int SettingsVQ_Source = 2131558651;

        public static final int SettingsVQ_SourceSummary = 2131558652;

        public static final int SettingsVQ_Telephone = 2131558653;

        public static final int SettingsVQ_Useexternal = 2131558654;

        public static final int Settings_AlwaysShowIcon = 2131558655;

        public static final int Settings_AlwaysShowIcon_Summary = 2131558656;

        public static final int Settings_AutoSpeedMB = 2131558657;

        public static final int Settings_AutoSpeedMB_Summary = 2131558658;

        public static final int Settings_AutoSpeed_Enable = 2131558659;

        public static final int Settings_AutoSpeed_Summary = 2131558660;

        public static final int Settings_Balanced = 2131558661;

        public static final int Settings_Balanced_Description = 2131558662;

        public static final int Settings_ChooseProfile = 2131558663;

        public static final int Settings_CollectUsageData = 2131558664;

        public static final int Settings_CollectUsageData_Summary = 2131558665;

        public static final int Settings_ContactEmail = 2131558666;

        public static final int Settings_ContactEmail_Summary = 2131558667;

        public static final int Settings_DataWhenRoaming = 2131558668;

        public static final int Settings_DaysToKeepEntries = 2131558669;

        public static final int Settings_EditProfile = 2131558670;

        public static final int Settings_EditProfileDetails = 2131558671;

        public static final int Settings_EnableDataRoaming = 2131558672;

        public static final int Settings_EnableDataWhenRoaming = 2131558673;

        /**
         * Interval of pinging GSM network
         */
        public static final int Settings_GsmHeartbeat = 2131558674;

        public static final int Settings_GsmHeartbeatDesc = 2131558675;

        public static final int Settings_Map = 2131558679;

        public static final int Settings_Map_Coverage = 2131558681;

        public static final int Settings_Map_DateRange = 2131558682;

        public static final int Settings_Map_DateRangeSummary = 2131558683;

        public static final int Settings_Map_DroppedCall = 2131558684;

        public static final int Settings_Map_Filters = 2131558685;

        public static final int Settings_Map_Lost3G = 2131558686;

        public static final int Settings_Map_LostVoiceCoverage = 2131558687;

        public static final int Settings_MaxOnCharge = 2131558688;

        public static final int Settings_MaxOnChargeSummary = 2131558689;

        public static final int Settings_Maximum = 2131558690;

        public static final int Settings_Maximum_Description = 2131558691;

        public static final int Settings_Minimum = 2131558692;

        public static final int Settings_Minimum_Description = 2131558693;

        public static final int Settings_MonitorForCallQuality = 2131558694;

        public static final int Settings_MonitorInSleep = 2131558695;

        public static final int Settings_MonitorInSleep_Summary = 2131558696;

        public static final int Settings_NotEnabled = 2131558697;

        public static final int Settings_OtherOptions = 2131558698;

        /**
         * Settings preferences header
         */
        public static final int Settings_OtherSettings = 2131558699;

        public static final int Settings_PassiveSpeedtest = 2131558701;

        public static final int Settings_RootAccess = 2131558702;

        public static final int Settings_SendDataOnWifi = 2131558703;

        public static final int Settings_ServiceMode = 2131558704;

        public static final int Settings_ServiceMode_summary = 2131558705;

        public static final int Settings_ShareWithCarrier = 2131558708;

        public static final int Settings_ShareWithCarrierOld = 2131558709;

        public static final int Settings_ShareWithCarrier_Summary = 2131558710;

        public static final int Settings_ShareWithCarrier_SummaryOld = 2131558711;

        public static final int Settings_StartOnBoot = 2131558712;

        public static final int Settings_StartOnBootOld = 2131558713;

        public static final int Settings_Svcmode_Basic = 2131558714;

        public static final int Settings_Svcmode_Basic_summary = 2131558715;

        public static final int Settings_Svcmode_MM = 2131558716;

        public static final int Settings_Svcmode_MM_summary = 2131558717;

        public static final int Settings_Svcmode_Neighbors = 2131558718;

        public static final int Settings_Svcmode_Neighbors_summary = 2131558719;

        public static final int Settings_Svcmode_Panel = 2131558720;

        /**
         * Settings Travel Detection
         */
        public static final int Settings_Travel = 2131558721;

        public static final int Settings_TravelDetect = 2131558722;

        public static final int Settings_TravelDetectSummary = 2131558723;

        public static final int Settings_TravelEnable = 2131558724;

        public static final int Settings_Travel_Group = 2131558725;

        public static final int Settings_TurnOffMonitoring = 2131558726;

        public static final int Settings_Twitter = 2131558727;

        public static final int Settings_Twitter_Summary = 2131558728;

        public static final int Settings_Usage = 2131558729;

        public static final int Settings_UsageProfile = 2131558730;

        public static final int Settings_UsageProfileCharger = 2131558731;

        public static final int Settings_UsageProfileSummary = 2131558732;

        public static final int Settings_UsageProfileSummaryCharger = 2131558733;

        public static final int Settings_Usage_Group = 2131558734;

        public static final int Settings_Usage_Group_Summary = 2131558735;

        public static final int SpeedTest_AcquiredLocation = 2131558736;

        public static final int SpeedTest_DownloadSpeed = 2131558737;

        public static final int SpeedTest_DownloadingPacket = 2131558738;

        public static final int SpeedTest_Failure = 2131558739;

        public static final int SpeedTest_Failure_NoLocation = 2131558740;

        public static final int SpeedTest_GeneratingRandomPackets = 2131558741;

        public static final int SpeedTest_History = 2131558742;

        public static final int SpeedTest_InProgress = 2131558743;

        public static final int SpeedTest_LocationAttempt = 2131558744;

        public static final int SpeedTest_Msg_Wifi_On = 2131558745;

        public static final int SpeedTest_SendingPacket = 2131558746;

        public static final int SpeedTest_StartTest = 2131558747;

        public static final int SpeedTest_StartingSpeedTest = 2131558748;

        public static final int SpeedTest_TestAgain = 2131558749;

        public static final int SpeedTest_UploadSpeed = 2131558750;

        public static final int SpeedTest_WaitingLocation = 2131558751;

        /**
         * TITLE_BACKCOLOR: The second title color (when 2 colored titles). If single colored titles, then
         * TITLE_COLOR is used instead
         */
        public static final int TITLE_BACKCOLOR = 2131558752;

        /**
         * TITLE_COLOR: The title color on the left side (when 2 colored titles), or it is the color for the
         * single colored title.
         */
        public static final int TITLE_COLOR = 2131558753;

        /**
         * TITLE_ISDARK: 1 indicates the title is light colored, and needs a dark frame surronding the text.
         * 0 indicates the title color is dark, so no frame is needed
         */
        public static final int TITLE_ISDARK = 2131558754;

        /**
         * TITLE_LINECOLOR: The color of the line between each whole and part of a title.
         */
        public static final int TITLE_LINECOLOR = 2131558755;

        public static final int VQ_Cancel = 2131558757;

        public static final int VQ_Connect_Failed = 2131558758;

        public static final int VQ_Connectfailed_msg1 = 2131558759;

        public static final int VQ_Connectfailed_msg2 = 2131558760;

        public static final int VQ_Connectfailed_msg3 = 2131558761;

        public static final int VQ_Discover = 2131558762;

        public static final int VQ_Download_Complete = 2131558763;

        public static final int VQ_Download_Failed = 2131558764;

        public static final int VQ_Downloading = 2131558765;

        public static final int VQ_Error_Tryagain = 2131558766;

        public static final int VQ_FileStale = 2131558767;

        public static final int VQ_Idle = 2131558768;

        public static final int VQ_InProgress = 2131558769;

        public static final int VQ_MicTest = 2131558770;

        public static final int VQ_NeedHeadphone = 2131558771;

        public static final int VQ_Pair = 2131558772;

        public static final int VQ_Playback_Audio = 2131558773;

        public static final int VQ_Recording = 2131558774;

        public static final int VQ_Score = 2131558775;

        public static final int VQ_ScoreFailed = 2131558776;

        public static final int VQ_Start_Test = 2131558777;

        public static final int VQ_Upload_Complete = 2131558778;

        public static final int VQ_Upload_Failed = 2131558779;

        public static final int VQ_Uploading = 2131558780;

        public static final int VQ_UseBluetooth = 2131558781;

        public static final int VQ_WaitForGPS = 2131558782;

        public static final int VQ_WaitForScore = 2131558783;

        public static final int VQ_beastInstalled_message = 2131558784;

        /**
         * Voice Quality Test using Beast
         */
        public static final int VQ_beastInstalled_title = 2131558785;

        public static final int VQ_disconnectJack = 2131558786;

        public static final int VQ_noBeastInstalled_message = 2131558790;

        public static final int VQ_noBeastInstalled_title = 2131558791;

        public static final int VQ_selectDevice = 2131558792;

        public static final int VQ_test_stop = 2131558793;

        public static final int WIFI_DEFAULT = 2131558794;

        public static final int WebSiteLink_Help_Title = 2131558795;

        /**
         * Additional information explaining the source of the app
         */
        public static final int about_extrainfo = 2131558812;

        public static final int about_info = 2131558813;

        public static final int about_noemail = 2131558814;

        public static final int action_settings = 2131558816;

        /**
         * Activetest screen elements
         */
        public static final int activetest_accessdelay = 2131558817;

        public static final int activetest_buffer = 2131558818;

        public static final int activetest_buffertime = 2131558819;

        public static final int activetest_playback = 2131558821;

        public static final int activetest_playdelay = 2131558822;

        public static final int activetest_progress = 2131558823;

        public static final int activetest_rate = 2131558824;

        public static final int activetest_score = 2131558825;

        public static final int activetest_stalls = 2131558826;

        public static final int activetest_stalltime = 2131558827;

        public static final int alt_app_label = 2131558828;

        /**
         * App code for identifying apps in Firebase
         */
        public static final int app_firebase_code = 2131558829;

        public static final int app_name = 2131558831;

        public static final int app_usage = 2131558832;

        public static final int app_versionCode = 2131558833;

        public static final int app_versionName = 2131558834;

        /**
         * Blackberry message when the agent is not running
         */
        public static final int blackberry_notrunning_message = 2131558835;

        /**
         * Blackberry connection error
         */
        public static final int blackberry_notrunning_title = 2131558836;

        public static final int cellular = 2131558837;

        public static final int common_google_play_services_enable_button = 2131558839;

        public static final int common_google_play_services_enable_text = 2131558840;

        public static final int common_google_play_services_enable_title = 2131558841;

        public static final int common_google_play_services_install_button = 2131558842;

        public static final int common_google_play_services_install_text = 2131558843;

        public static final int common_google_play_services_install_title = 2131558844;

        public static final int common_google_play_services_notification_ticker = 2131558845;

        public static final int common_google_play_services_unknown_issue = 2131558846;

        public static final int common_google_play_services_unsupported_text = 2131558847;

        public static final int common_google_play_services_update_button = 2131558848;

        public static final int common_google_play_services_update_text = 2131558849;

        public static final int common_google_play_services_update_title = 2131558850;

        public static final int common_google_play_services_updating_text = 2131558851;

        public static final int common_google_play_services_wear_update_text = 2131558852;

        public static final int common_open_on_phone = 2131558853;

        public static final int common_signin_button_text = 2131558854;

        public static final int common_signin_button_text_long = 2131558855;

        /**
         * Crash report dialog prompt for any comments
         */
        public static final int crash_dialog_comment_prompt = 2131558856;

        /**
         * Crash report OK toast
         */
        public static final int crash_dialog_ok_toast = 2131558857;

        /**
         * Dialog text for sending a crash report
         */
        public static final int crash_dialog_text = 2131558858;

        /**
         * Dialog title for sending a crash report
         */
        public static final int crash_dialog_title = 2131558859;

        /**
         * Crash report notification message
         */
        public static final int crash_notif_text = 2131558860;

        /**
         * Crash report notification status bar text
         */
        public static final int crash_notif_ticker_text = 2131558861;

        /**
         * Crash report notification title
         */
        public static final int crash_notif_title = 2131558862;

        /**
         * Dashboard is a central repository linking to all activities, so the havigation is centralized. This
         * is the About option
         */
        public static final int dashboard_about = 2131558865;

        public static final int dashboard_compare = 2131558866;

        public static final int dashboard_didyouknow = 2131558867;

        /**
         * Show Engineering settings tab
         */
        public static final int dashboard_engineer = 2131558868;

        /**
         * View history of events
         */
        public static final int dashboard_engineeringeventhistory = 2131558869;

        /**
         * Event details screen title
         */
        public static final int dashboard_eventdetail = 2131558870;

        /**
         * Event history screen title
         */
        public static final int dashboard_eventhistory = 2131558871;

        /**
         * Comments and suggestions form
         */
        public static final int dashboard_feedback = 2131558872;

        /**
         * Examples of several row and icons. Examples: speed test or tweet that issue
         */
        public static final int dashboard_icon_compare = 2131558874;

        public static final int dashboard_icon_maps = 2131558875;

        public static final int dashboard_icon_speedtest = 2131558876;

        public static final int dashboard_icon_troubletweet = 2131558877;

        /**
         * View carrier coverage maps using shared data
         */
        public static final int dashboard_maps = 2131558879;

        /**
         * Option for other settings menu item
         */
        public static final int dashboard_menu_settings = 2131558880;

        public static final int dashboard_menu_startmonitoring = 2131558881;

        public static final int dashboard_menu_stopmonitoring = 2131558882;

        /**
         * Explain non-root execution request
         */
        public static final int dashboard_nonroot_request_message = 2131558883;

        public static final int dashboard_nonroot_request_system_message = 2131558884;

        public static final int dashboard_nonroot_request_title = 2131558885;

        /**
         * "Please Note"
         */
        public static final int dashboard_please_note = 2131558886;

        public static final int dashboard_recording = 2131558887;

        /**
         * New registration or login of existing user
         */
        public static final int dashboard_register = 2131558888;

        /**
         * Explain root execution request
         */
        public static final int dashboard_root_request_message = 2131558889;

        public static final int dashboard_root_request_system_message = 2131558890;

        public static final int dashboard_root_request_title = 2131558891;

        /**
         * Blackberry RIM API connection
         */
        public static final int dashboard_run_blackberry = 2131558892;

        public static final int dashboard_sampling = 2131558893;

        public static final int dashboard_settings = 2131558894;

        /**
         * Speed test option
         */
        public static final int dashboard_speed = 2131558895;

        /**
         * View carrier polling questions
         */
        public static final int dashboard_surveys = 2131558896;

        public static final int dashboard_test = 2131558897;

        /**
         * Title of dashboard page
         */
        public static final int dashboard_title = 2131558898;

        /**
         * Title of dashboard coverage section (full version)
         */
        public static final int dashboard_title_coverage = 2131558899;

        public static final int dashboard_title_mobile = 2131558900;

        /**
         * Title of dashboard "My Data" section show user specific items
         */
        public static final int dashboard_title_my = 2131558901;

        public static final int dashboard_trouble = 2131558902;

        public static final int dashboard_tweet = 2131558903;

        public static final int dashcustom_compare = 2131558904;

        public static final int dashcustom_didyouknow = 2131558905;

        public static final int dashcustom_engineer = 2131558906;

        public static final int dashcustom_eventdetail = 2131558907;

        public static final int dashcustom_eventhistory = 2131558908;

        public static final int dashcustom_maps = 2131558909;

        /**
         * Items on the dashboard screen
         */
        public static final int dashcustom_register = 2131558912;

        public static final int dashcustom_settings = 2131558914;

        public static final int dashcustom_speed = 2131558915;

        public static final int dashcustom_title = 2131558917;

        public static final int dashcustom_trouble = 2131558919;

        /**
         * This text message is intended for sharing drop notification through SMS or other data
         */
        public static final int dropcall_confirmation_customtext = 2131558925;

        /**
         * This title is intended for showing that a drop occurred in the Android drop call
         * toast/notification message
         */
        public static final int dropcall_confirmation_text = 2131558926;

        public static final int eventcustom_chargeroff = 2131558927;

        public static final int eventcustom_chargeron = 2131558928;

        public static final int eventcustom_connectcall = 2131558929;

        public static final int eventcustom_disconnectcall = 2131558932;

        public static final int eventcustom_droppedcall = 2131558933;

        public static final int eventcustom_failedcall = 2131558934;

        public static final int eventcustom_fillin = 2131558935;

        public static final int eventcustom_gain2g = 2131558936;

        public static final int eventcustom_gain3g = 2131558937;

        public static final int eventcustom_gain4g = 2131558938;

        public static final int eventcustom_gainLTE = 2131558939;

        public static final int eventcustom_lost2g = 2131558940;

        public static final int eventcustom_lost3g = 2131558941;

        public static final int eventcustom_lost4g = 2131558942;

        public static final int eventcustom_lostLTE = 2131558943;

        public static final int eventcustom_lostservice = 2131558944;

        public static final int eventcustom_lowsignal = 2131558945;

        public static final int eventcustom_netchange = 2131558946;

        public static final int eventcustom_openwifi = 2131558947;

        public static final int eventcustom_periscope = 2131558948;

        public static final int eventcustom_regainedservice = 2131558949;

        public static final int eventcustom_regainedsignal = 2131558950;

        public static final int eventcustom_securewifi = 2131558951;

        public static final int eventcustom_shutdown = 2131558952;

        public static final int eventcustom_speedtest = 2131558953;

        public static final int eventcustom_startup = 2131558954;

        public static final int eventcustom_test911 = 2131558955;

        public static final int eventcustom_track = 2131558956;

        public static final int eventcustom_ttdata = 2131558957;

        public static final int eventcustom_ttdropped = 2131558958;

        public static final int eventcustom_ttfailed = 2131558959;

        public static final int eventcustom_ttservice = 2131558960;

        public static final int eventcustom_unansweredcall = 2131558961;

        public static final int eventcustom_update = 2131558962;

        public static final int eventcustom_ushutdown = 2131558963;

        public static final int eventcustom_vqcall = 2131558964;

        public static final int eventcustom_wificonnect = 2131558965;

        public static final int eventcustom_wifidisconnect = 2131558966;

        public static final int eventdetail_carrierlogo = 2131558967;

        public static final int eventdetail_phone = 2131558968;

        public static final int eventdetail_registeredat = 2131558969;

        public static final int eventdetail_share = 2131558970;

        public static final int eventdetail_socialmediabanner = 2131558971;

        public static final int eventhistory_droppedtitle = 2131558972;

        public static final int eventhistory_emptymessage = 2131558973;

        public static final int eventhistory_eventicon = 2131558974;

        public static final int eventtype_audioTest = 2131558975;

        public static final int eventtype_chargeroff = 2131558976;

        public static final int eventtype_chargeron = 2131558977;

        public static final int eventtype_connectcall = 2131558978;

        public static final int eventtype_dataConn = 2131558979;

        public static final int eventtype_dataDisc = 2131558980;

        public static final int eventtype_disconnectcall = 2131558981;

        public static final int eventtype_droppedcall = 2131558982;

        public static final int eventtype_failedcall = 2131558983;

        public static final int eventtype_fillin = 2131558984;

        public static final int eventtype_gain2g = 2131558985;

        public static final int eventtype_gain3g = 2131558986;

        public static final int eventtype_gain4g = 2131558987;

        public static final int eventtype_gainLTE = 2131558988;

        public static final int eventtype_latencyTest = 2131558989;

        public static final int eventtype_lost2g = 2131558990;

        public static final int eventtype_lost3g = 2131558991;

        public static final int eventtype_lost4g = 2131558992;

        public static final int eventtype_lostLTE = 2131558993;

        public static final int eventtype_lostservice = 2131558994;

        public static final int eventtype_lowsignal = 2131558995;

        public static final int eventtype_manPlottig = 2131558996;

        public static final int eventtype_manTransit = 2131558997;

        public static final int eventtype_monitorAps = 2131558998;

        public static final int eventtype_netchange = 2131558999;

        public static final int eventtype_openwifi = 2131559000;

        public static final int eventtype_periscope = 2131559001;

        public static final int eventtype_regainedservice = 2131559002;

        public static final int eventtype_regainedsignal = 2131559003;

        public static final int eventtype_securewifi = 2131559004;

        public static final int eventtype_shutdown = 2131559005;

        public static final int eventtype_smsTest = 2131559006;

        public static final int eventtype_speedtest = 2131559007;

        public static final int eventtype_startup = 2131559008;

        public static final int eventtype_test911 = 2131559009;

        public static final int eventtype_track = 2131559010;

        public static final int eventtype_ttdata = 2131559011;

        public static final int eventtype_ttdropped = 2131559012;

        public static final int eventtype_ttfailed = 2131559013;

        public static final int eventtype_ttservice = 2131559014;

        public static final int eventtype_unansweredcall = 2131559015;

        public static final int eventtype_update = 2131559016;

        public static final int eventtype_ushutdown = 2131559017;

        public static final int eventtype_videoTest = 2131559018;

        public static final int eventtype_vqcall = 2131559019;

        public static final int eventtype_webpageTest = 2131559020;

        public static final int eventtype_wificonnect = 2131559021;

        public static final int eventtype_wifidisconnect = 2131559022;

        public static final int eventtype_youtubeTest = 2131559023;

        /**
         * This text message is intended for sharing connectivity event notification by SMS or other data
         */
        public static final int failedcall_confirmation_customtext = 2131559024;

        /**
         * This title is intended for showing that a connectivity failure event occurred in the Android
         * connectivity failure toast/notification message
         */
        public static final int failedcall_confirmation_text = 2131559025;

        /**
         * Notification Channel for fall-back notifications
         */
        public static final int fcm_fallback_notification_channel_label = 2131559026;

        /**
         * Description of consent for data sharing
         */
        public static final int getstarted_acceptterms = 2131559030;

        public static final int getstarted_completed_message = 2131559031;

        public static final int getstarted_continue = 2131559032;

        public static final int getstarted_custom_enteremail = 2131559033;

        public static final int getstarted_customcontinue = 2131559035;

        public static final int getstarted_dialog_message = 2131559036;

        public static final int getstarted_dialog_title = 2131559037;

        public static final int getstarted_enteremail = 2131559038;

        public static final int getstarted_gettingstarted = 2131559039;

        public static final int getstarted_heart = 2131559040;

        public static final int getstarted_invalidemail = 2131559041;

        public static final int getstarted_learn = 2131559042;

        public static final int getstarted_mustacceptterms = 2131559043;

        public static final int getstarted_next = 2131559044;

        public static final int getstarted_policy_links = 2131559045;

        public static final int getstarted_privacy_message = 2131559046;

        public static final int getstarted_register_apikeyempty = 2131559047;

        public static final int getstarted_register_error = 2131559048;

        public static final int getstarted_register_ioexception = 2131559049;

        public static final int getstarted_register_unknownhost = 2131559050;

        public static final int getstarted_thankyou = 2131559051;

        public static final int getstarted_title_get = 2131559052;

        public static final int getstarted_title_started = 2131559053;

        public static final int getstarted_visitwebsite = 2131559054;

        /**
         * Include the developer API key used to access Google Maps APIs
         */
        public static final int google_maps_api_key = 2131559058;

        public static final int hello_world = 2131559060;

        /**
         * Title for speed test history export
         */
        public static final int history_sharetitle = 2131559061;

        public static final int image_background = 2131559062;

        public static final int location_unavailable = 2131559063;

        public static final int manualmapping_about1 = 2131559064;

        public static final int manualmapping_about2 = 2131559065;

        public static final int manualmapping_about_title = 2131559066;

        /**
         * Manual mapping sample selection screen labels
         */
        public static final int manualmapping_anchor_sample = 2131559067;

        public static final int manualmapping_cancel_text = 2131559068;

        /**
         * Manual mapping menu options
         */
        public static final int manualmapping_close_polygon = 2131559069;

        public static final int manualmapping_continue = 2131559070;

        public static final int manualmapping_continue_sampling = 2131559071;

        public static final int manualmapping_create_corner = 2131559072;

        public static final int manualmapping_delete = 2131559075;

        public static final int manualmapping_delete_error = 2131559076;

        public static final int manualmapping_delete_error_corners = 2131559077;

        public static final int manualmapping_delete_instruction = 2131559078;

        public static final int manualmapping_delete_lastcorner = 2131559079;

        public static final int manualmapping_delete_manualpolygon = 2131559080;

        /**
         * Manual mapping polygon deletion screen. Items can be deleted using this screen.
         */
        public static final int manualmapping_delete_msg = 2131559081;

        public static final int manualmapping_delete_selection = 2131559082;

        public static final int manualmapping_delete_title = 2131559083;

        public static final int manualmapping_done_polygon = 2131559084;

        /**
         * An exit option is added to allow for exiting the polygon without finishing it "Just exit"
         */
        public static final int manualmapping_exit = 2131559085;

        /**
         * Polygon search options
         */
        public static final int manualmapping_floor = 2131559087;

        public static final int manualmapping_floor_message = 2131559088;

        public static final int manualmapping_floor_title = 2131559089;

        public static final int manualmapping_ground = 2131559090;

        public static final int manualmapping_help = 2131559091;

        public static final int manualmapping_indoor_zoom_accuracy = 2131559092;

        public static final int manualmapping_instruct_anchor1 = 2131559093;

        public static final int manualmapping_instruct_anchor2 = 2131559094;

        public static final int manualmapping_instruct_anchor_title = 2131559095;

        /**
         * Instructions for driving sample
         */
        public static final int manualmapping_instruct_sample1 = 2131559096;

        public static final int manualmapping_instruct_sample2 = 2131559097;

        public static final int manualmapping_instruct_sample_title = 2131559098;

        /**
         * Instructions for walking search
         */
        public static final int manualmapping_instruct_search1 = 2131559099;

        public static final int manualmapping_instruct_search2 = 2131559100;

        public static final int manualmapping_instruct_search_title = 2131559101;

        public static final int manualmapping_invalid_topfloor = 2131559102;

        public static final int manualmapping_no_polygon_points = 2131559103;

        public static final int manualmapping_no_prompt = 2131559104;

        public static final int manualmapping_not_enough_polygon_points = 2131559105;

        public static final int manualmapping_other_structure = 2131559106;

        public static final int manualmapping_outofrange_polygon = 2131559107;

        /**
         * Polygon Cancel message
         */
        public static final int manualmapping_polygon_cancel_msg = 2131559108;

        public static final int manualmapping_polygon_create_message = 2131559109;

        public static final int manualmapping_polygon_create_title = 2131559110;

        public static final int manualmapping_polygon_delete = 2131559111;

        /**
         * Select screen message and buttons
         */
        public static final int manualmapping_polygon_delete_select_d_button = 2131559112;

        public static final int manualmapping_polygon_delete_select_msg = 2131559113;

        public static final int manualmapping_polygon_delete_select_s_button = 2131559114;

        public static final int manualmapping_polygon_delete_select_title = 2131559115;

        /**
         * Select option custom help message
         */
        public static final int manualmapping_polygon_help_message = 2131559116;

        public static final int manualmapping_polygon_help_title = 2131559117;

        /**
         * Polygon search messages
         */
        public static final int manualmapping_polygon_notfound = 2131559118;

        public static final int manualmapping_polygon_notfound_question = 2131559119;

        public static final int manualmapping_polygon_option_browse = 2131559120;

        public static final int manualmapping_polygon_option_create = 2131559121;

        public static final int manualmapping_polygon_option_none = 2131559122;

        public static final int manualmapping_polygon_option_saved = 2131559123;

        public static final int manualmapping_polygon_option_title = 2131559124;

        /**
         * Polygon search options
         */
        public static final int manualmapping_polygon_skip = 2131559125;

        public static final int manualmapping_polygon_skip_question = 2131559126;

        public static final int manualmapping_polygon_top_floor = 2131559127;

        public static final int manualmapping_range_msg = 2131559128;

        public static final int manualmapping_range_title = 2131559129;

        public static final int manualmapping_sample = 2131559130;

        /**
         * Polygon search messages
         */
        public static final int manualmapping_searching = 2131559131;

        public static final int manualmapping_select_building = 2131559132;

        public static final int manualmapping_select_floor = 2131559133;

        public static final int manualmapping_select_level = 2131559134;

        public static final int manualmapping_select_level_type = 2131559135;

        public static final int manualmapping_select_manualpolygon = 2131559136;

        public static final int manualmapping_select_polygon = 2131559137;

        public static final int manualmapping_skip_polygon = 2131559139;

        public static final int manualmapping_still_searching = 2131559140;

        /**
         * Manual mapping submit messages
         */
        public static final int manualmapping_submit = 2131559141;

        public static final int manualmapping_submit_error = 2131559142;

        public static final int manualmapping_submit_text = 2131559143;

        public static final int manualmapping_title = 2131559144;

        public static final int manualmapping_topfloor_toobig = 2131559145;

        public static final int manualmapping_tunnel = 2131559146;

        public static final int manualmapping_underpass = 2131559147;

        public static final int manualmapping_undo = 2131559148;

        /**
         * Manual mapping search screen labels and text
         */
        public static final int manualmapping_walking_confirm = 2131559149;

        /**
         * Sharing messages
         */
        public static final int mmcFacebooktext = 2131559152;

        public static final int mmcTwittertext = 2131559153;

        /**
         * Sender ID for GCM
         */
        public static final int mmcsenderid = 2131559155;

        public static final int mycoverage_center = 2131559156;

        public static final int mycoverage_coverageerror_button_ok = 2131559157;

        public static final int mycoverage_coverageerror_message = 2131559158;

        public static final int mycoverage_coverageerror_title = 2131559159;

        public static final int mycoverage_hide_overlays = 2131559160;

        public static final int mycoverage_hideevents = 2131559161;

        public static final int mycoverage_history = 2131559162;

        public static final int mycoverage_manual_mapping = 2131559163;

        public static final int mycoverage_overlays = 2131559164;

        public static final int mycoverage_selectCarrier = 2131559165;

        public static final int mycoverage_share = 2131559166;

        public static final int mycoverage_show_overlays = 2131559167;

        public static final int mycoverage_title = 2131559168;

        public static final int mycoverage_unknownlocation = 2131559169;

        public static final int mycoverage_zoomout = 2131559170;

        /**
         * Items on the my stats screen
         */
        public static final int mystats_allcarriers = 2131559171;

        public static final int mystats_arrowleft = 2131559172;

        public static final int mystats_arrowright = 2131559173;

        public static final int mystats_callstats = 2131559174;

        public static final int mystats_custom_allcarriers = 2131559175;

        public static final int mystats_custom_callstats = 2131559176;

        public static final int mystats_custom_downloadspeed = 2131559177;

        public static final int mystats_custom_downloadspeed2G = 2131559178;

        public static final int mystats_custom_downloadspeed3G = 2131559179;

        public static final int mystats_custom_downloadspeedLTE = 2131559180;

        public static final int mystats_custom_downloadspeedWifi = 2131559181;

        public static final int mystats_custom_downloadspeedbps = 2131559182;

        public static final int mystats_custom_droppedcalls = 2131559183;

        public static final int mystats_custom_failedcalls = 2131559184;

        public static final int mystats_custom_mycallstats = 2131559185;

        public static final int mystats_custom_normalcalls = 2131559186;

        public static final int mystats_custom_ranking = 2131559187;

        public static final int mystats_custom_stat0 = 2131559188;

        public static final int mystats_custom_stat1 = 2131559189;

        public static final int mystats_custom_stat2 = 2131559190;

        public static final int mystats_custom_stat3 = 2131559191;

        public static final int mystats_custom_title = 2131559192;

        public static final int mystats_custom_yourcarrier = 2131559193;

        public static final int mystats_custom_yourphone = 2131559194;

        public static final int mystats_dataspeeds = 2131559195;

        public static final int mystats_downloadspeed = 2131559196;

        public static final int mystats_downloadspeed2G = 2131559197;

        public static final int mystats_downloadspeed3G = 2131559198;

        public static final int mystats_downloadspeedLTE = 2131559199;

        public static final int mystats_downloadspeedWifi = 2131559200;

        public static final int mystats_downloadspeedbps = 2131559201;

        public static final int mystats_droppedcalls = 2131559202;

        public static final int mystats_failedcalls = 2131559203;

        public static final int mystats_history = 2131559204;

        public static final int mystats_mycallstats = 2131559205;

        public static final int mystats_normalcalls = 2131559206;

        public static final int mystats_nostats = 2131559207;

        public static final int mystats_percentofcalls = 2131559208;

        public static final int mystats_ranking = 2131559209;

        /**
         * \u00b7\u0020 indicates which screen is being viewed
         */
        public static final int mystats_screen_indicator = 2131559210;

        public static final int mystats_share = 2131559211;

        public static final int mystats_stat0 = 2131559212;

        public static final int mystats_stat1 = 2131559213;

        public static final int mystats_stat2 = 2131559214;

        public static final int mystats_stat3 = 2131559215;

        public static final int mystats_title = 2131559216;

        public static final int mystats_unknownlocation = 2131559217;

        public static final int mystats_withinarea = 2131559218;

        public static final int mystats_yourcarrier = 2131559219;

        public static final int mystats_yourphone = 2131559220;

        /**
         * Items on the nerd mode screen
         */
        public static final int nerdmode_title_mode = 2131559221;

        public static final int nerdmode_title_nerd = 2131559222;

        public static final int normal_button_text = 2131559223;

        /**
         * Percent sign
         */
        public static final int percentage = 2131559224;

        /**
         * Progress of location acquisition
         */
        public static final int progress_step1of3 = 2131559228;

        public static final int progress_step2of3 = 2131559229;

        public static final int progress_step3of3 = 2131559230;

        public static final int radio_api1 = 2131559232;

        public static final int radio_api2 = 2131559233;

        public static final int radio_api3 = 2131559234;

        public static final int radio_api4 = 2131559235;

        public static final int radio_run = 2131559236;

        /**
         * Items on the rankings screen
         */
        public static final int rankings_coverage = 2131559237;

        public static final int rankings_custom_coverage = 2131559238;

        public static final int rankings_custom_download = 2131559239;

        public static final int rankings_custom_dropped = 2131559240;

        public static final int rankings_custom_upload = 2131559241;

        public static final int rankings_download = 2131559242;

        public static final int rankings_dropped = 2131559243;

        public static final int rankings_upload = 2131559244;

        public static final int received = 2131559245;

        /**
         * Recording Options and Messages
         */
        public static final int recordingdlg_audiotest = 2131559247;

        public static final int recordingdlg_connecttest = 2131559248;

        public static final int recordingdlg_coverage = 2131559249;

        public static final int recordingdlg_duration = 2131559250;

        public static final int recordingdlg_pingtest = 2131559251;

        public static final int recordingdlg_smstest = 2131559254;

        public static final int recordingdlg_speedinterval = 2131559255;

        public static final int recordingdlg_speedtest = 2131559256;

        public static final int recordingdlg_stop_recording = 2131559257;

        public static final int recordingdlg_title = 2131559258;

        public static final int recordingdlg_types = 2131559259;

        public static final int recordingdlg_videotest = 2131559260;

        public static final int recordingdlg_vqtest = 2131559261;

        public static final int recordingdlg_webtest = 2131559263;

        public static final int recordingdlg_youtubetest = 2131559264;

        public static final int ril_oem_choose = 2131559265;

        public static final int ril_oem_response = 2131559266;

        public static final int sent = 2131559267;

        /**
         * Generic message for share buttons - may be used by multiple screens
         */
        public static final int share_error = 2131559268;

        public static final int share_title = 2131559269;

        /**
         * Items on the event detail screen
         */
        public static final int sharecustom_eventdetail_droppedcall = 2131559270;

        public static final int sharecustom_eventdetail_event = 2131559271;

        public static final int sharecustom_eventdetail_failedcall = 2131559272;

        /**
         * Items on the my coverage screen
         */
        public static final int sharecustom_mycoverage = 2131559273;

        public static final int sharecustom_mystats_calls_less = 2131559274;

        public static final int sharecustom_mystats_calls_more = 2131559275;

        public static final int sharecustom_mystats_downloadspeed_good = 2131559276;

        public static final int sharecustom_mystats_downloadspeed_poor = 2131559277;

        public static final int sharecustom_mystats_mycalls = 2131559278;

        public static final int sharecustom_nerdmode = 2131559279;

        public static final int sharecustom_rankings = 2131559280;

        public static final int sharecustom_speedtest_goodspeed = 2131559281;

        public static final int sharecustom_speedtest_poorspeed = 2131559282;

        public static final int sharecustom_speedtest_wifi = 2131559283;

        public static final int sharecustom_speedtest_wimax = 2131559284;

        public static final int sharecustom_troublespot_coverage = 2131559285;

        public static final int sharecustom_troublespot_datasession = 2131559286;

        public static final int sharecustom_troublespot_droppedcall = 2131559287;

        public static final int sharecustom_troublespot_failedcall = 2131559288;

        public static final int sharecustomsubject_callstats = 2131559289;

        public static final int sharecustomsubject_dataspeeds = 2131559290;

        public static final int sharecustomsubject_eventdetail_droppedcall = 2131559291;

        public static final int sharecustomsubject_eventdetail_event = 2131559292;

        public static final int sharecustomsubject_eventdetail_failedcall = 2131559293;

        public static final int sharecustomsubject_mycoverage = 2131559294;

        public static final int sharecustomsubject_mystats = 2131559295;

        public static final int sharecustomsubject_nerdmode = 2131559296;

        public static final int sharecustomsubject_rankings = 2131559297;

        public static final int sharecustomsubject_speedtest = 2131559298;

        public static final int sharecustomsubject_speedtestwifi = 2131559299;

        public static final int sharecustomsubject_speedtestwimax = 2131559300;

        public static final int sharecustomsubject_troublespot_coverage = 2131559301;

        public static final int sharecustomsubject_troublespot_datasession = 2131559302;

        public static final int sharecustomsubject_troublespot_droppedcall = 2131559303;

        public static final int sharecustomsubject_troublespot_failedcall = 2131559304;

        /**
         * Items on the event detail screen
         */
        public static final int sharemessage_eventdetail_droppedcall = 2131559305;

        public static final int sharemessage_eventdetail_event = 2131559306;

        public static final int sharemessage_eventdetail_failedcall = 2131559307;

        public static final int sharemessage_eventdetail_links = 2131559308;

        public static final int sharemessage_eventdetail_nolinks = 2131559309;

        public static final int sharemessage_eventdetail_sampling = 2131559310;

        /**
         * Items on the my coverage screen
         */
        public static final int sharemessage_mycoverage = 2131559311;

        public static final int sharemessage_mystats_calls_less = 2131559312;

        public static final int sharemessage_mystats_calls_more = 2131559313;

        public static final int sharemessage_mystats_downloadspeed_good = 2131559314;

        public static final int sharemessage_mystats_downloadspeed_poor = 2131559315;

        public static final int sharemessage_mystats_mycalls = 2131559316;

        public static final int sharemessage_nerdmode = 2131559317;

        public static final int sharemessage_rankings = 2131559318;

        public static final int sharemessage_speedtest_goodspeed = 2131559319;

        public static final int sharemessage_speedtest_poorspeed = 2131559320;

        public static final int sharemessage_speedtest_wifi = 2131559321;

        public static final int sharemessage_speedtest_wimax = 2131559322;

        public static final int sharemessage_troublespot_coverage = 2131559323;

        public static final int sharemessage_troublespot_datasession = 2131559324;

        public static final int sharemessage_troublespot_droppedcall = 2131559325;

        public static final int sharemessage_troublespot_failedcall = 2131559326;

        public static final int sharemessagesubject_callstats = 2131559327;

        public static final int sharemessagesubject_dataspeeds = 2131559328;

        public static final int sharemessagesubject_eventdetail_droppedcall = 2131559329;

        public static final int sharemessagesubject_eventdetail_event = 2131559330;

        public static final int sharemessagesubject_eventdetail_failedcall = 2131559331;

        public static final int sharemessagesubject_mycoverage = 2131559332;

        public static final int sharemessagesubject_mystats = 2131559333;

        public static final int sharemessagesubject_nerdmode = 2131559334;

        public static final int sharemessagesubject_rankings = 2131559335;

        public static final int sharemessagesubject_speedtest = 2131559336;

        public static final int sharemessagesubject_speedtestwifi = 2131559337;

        public static final int sharemessagesubject_speedtestwimax = 2131559338;

        public static final int sharemessagesubject_troublespot_coverage = 2131559339;

        public static final int sharemessagesubject_troublespot_datasession = 2131559340;

        public static final int sharemessagesubject_troublespot_droppedcall = 2131559341;

        public static final int sharemessagesubject_troublespot_failedcall = 2131559342;

        /**
         * ShareTask items
         */
        public static final int sharetask_email = 2131559343;

        public static final int sharetask_invite_people = 2131559344;

        public static final int sharetask_longtitle = 2131559345;

        public static final int sharetask_message = 2131559346;

        public static final int sharetask_prompt = 2131559347;

        public static final int sharetask_sending = 2131559348;

        public static final int sharetask_shorttitle = 2131559349;

        public static final int sharetask_subject = 2131559350;

        public static final int sharetask_uploaded = 2131559351;

        /**
         * Items on the speed test screens
         */
        public static final int speedtest_carrier2Gavg = 2131559352;

        public static final int speedtest_carrier3Gavg = 2131559353;

        public static final int speedtest_carrierLTEavg = 2131559354;

        public static final int speedtest_carrieravg = 2131559355;

        public static final int speedtest_carrierspeed_error = 2131559356;

        public static final int speedtest_custom_carrier2Gavg = 2131559357;

        public static final int speedtest_custom_carrier3Gavg = 2131559358;

        public static final int speedtest_custom_carrierLTEavg = 2131559359;

        public static final int speedtest_custom_carrieravg = 2131559360;

        public static final int speedtest_custom_ethernetavg = 2131559361;

        public static final int speedtest_custom_ethernetavgnear = 2131559362;

        public static final int speedtest_custom_wifiavg = 2131559363;

        public static final int speedtest_custom_wifiavgnear = 2131559364;

        public static final int speedtest_custom_wimaxavg = 2131559365;

        public static final int speedtest_custom_wimaxavgnear = 2131559366;

        public static final int speedtest_custom_withinarea = 2131559367;

        public static final int speedtest_date = 2131559368;

        public static final int speedtest_download_speed = 2131559369;

        public static final int speedtest_error = 2131559370;

        public static final int speedtest_ethernetavg = 2131559371;

        public static final int speedtest_ethernetavgnear = 2131559372;

        public static final int speedtest_gauge = 2131559373;

        public static final int speedtest_gauge_needle = 2131559374;

        public static final int speedtest_gauge_needleglow = 2131559375;

        public static final int speedtest_history = 2131559376;

        /**
         * kbps = kilobits per second
         */
        public static final int speedtest_kbps = 2131559377;

        public static final int speedtest_latency = 2131559378;

        public static final int speedtest_latency_results = 2131559379;

        /**
         * mbps = megabits per second
         */
        public static final int speedtest_mbps = 2131559380;

        public static final int speedtest_milliseconds = 2131559381;

        public static final int speedtest_no_test_history = 2131559382;

        public static final int speedtest_progress = 2131559383;

        public static final int speedtest_radius = 2131559384;

        public static final int speedtest_results = 2131559385;

        /**
         * Options for sharing a speedtest
         */
        public static final int speedtest_share = 2131559386;

        public static final int speedtest_shareimage = 2131559387;

        public static final int speedtest_sms_results = 2131559388;

        public static final int speedtest_start = 2131559389;

        public static final int speedtest_stop = 2131559390;

        public static final int speedtest_technology = 2131559391;

        public static final int speedtest_title_speed = 2131559392;

        public static final int speedtest_title_test = 2131559393;

        public static final int speedtest_type = 2131559394;

        public static final int speedtest_upload_speed = 2131559395;

        public static final int speedtest_wifiavg = 2131559396;

        public static final int speedtest_wifiavgnear = 2131559397;

        public static final int speedtest_wimaxavg = 2131559398;

        public static final int speedtest_wimaxavgnear = 2131559399;

        public static final int speedtest_withinarea = 2131559400;

        public static final int speedtest_yourdevice = 2131559401;

        /**
         * Items on the speed test history screens
         */
        public static final int speedtesthistory_emptymessage = 2131559402;

        public static final int speedtesthistory_sharetitle = 2131559403;

        public static final int speedtesthistory_title = 2131559404;

        /**
         * Default logo that appears on login, register, completion, and about screens
         */
        public static final int splashscreen_logo = 2131559405;

        /**
         * Common status messages
         */
        public static final int status_Active = 2131559406;

        public static final int status_Idle = 2131559407;

        public static final int status_IdleRecording = 2131559408;

        public static final int status_inWiFi = 2131559409;

        public static final int status_noWiFi = 2131559410;

        public static final int survey_answer_hint = 2131559411;

        public static final int survey_done1 = 2131559412;

        public static final int survey_done2 = 2131559413;

        public static final int survey_done_title = 2131559414;

        public static final int survey_notification = 2131559415;

        public static final int survey_notification_title = 2131559416;

        public static final int survey_question_title = 2131559417;

        public static final int survey_title = 2131559418;

        /**
         * Version number of Service Mode App
         */
        public static final int svcmode_version = 2131559419;

        /**
         * Explain system app execution request
         */
        public static final int system_install_request_message = 2131559420;

        public static final int system_install_request_title = 2131559421;

        /**
         * Testing strings
         */
        public static final int testing_RIL_OEMHook = 2131559425;

        /**
         * Confirmation screen after submit
         */
        public static final int thankyou_confirmation_text = 2131559448;

        public static final int title_activity_carrier_satisfaction_survey = 2131559449;

        /**
         * App title for the Manual Mapping screen
         */
        public static final int title_activity_manual_mapping = 2131559450;

        public static final int title_activity_test = 2131559451;

        /**
         * Error for final destination station
         */
        public static final int transit_final_station_error = 2131559452;

        /**
         * Search and Selection screen labels
         */
        public static final int transitsampling_abort = 2131559458;

        public static final int transitsampling_add = 2131559459;

        public static final int transitsampling_area_not_exist = 2131559460;

        public static final int transitsampling_city = 2131559461;

        public static final int transitsampling_city_invalid = 2131559462;

        public static final int transitsampling_confirm_exit = 2131559463;

        public static final int transitsampling_continue = 2131559464;

        public static final int transitsampling_create_itinerary = 2131559465;

        public static final int transitsampling_depart_from = 2131559466;

        /**
         * Download messages
         */
        public static final int transitsampling_download_msg = 2131559467;

        public static final int transitsampling_download_proceed = 2131559468;

        public static final int transitsampling_download_title = 2131559469;

        public static final int transitsampling_download_wait = 2131559470;

        /**
         * Messages for reverse geocoder errors
         */
        public static final int transitsampling_error_geocoder = 2131559471;

        public static final int transitsampling_error_startstation = 2131559472;

        public static final int transitsampling_error_stopstation = 2131559473;

        public static final int transitsampling_final_station_button = 2131559474;

        public static final int transitsampling_from = 2131559475;

        public static final int transitsampling_itinerary_deleted_msg = 2131559476;

        public static final int transitsampling_itinerary_list = 2131559477;

        public static final int transitsampling_itinerary_usage = 2131559478;

        public static final int transitsampling_library_title = 2131559479;

        public static final int transitsampling_line = 2131559480;

        public static final int transitsampling_listview_title = 2131559481;

        public static final int transitsampling_location_alert = 2131559482;

        public static final int transitsampling_main_title = 2131559483;

        public static final int transitsampling_map_laststation = 2131559484;

        public static final int transitsampling_map_overview = 2131559485;

        public static final int transitsampling_map_seeoverview = 2131559486;

        public static final int transitsampling_map_title = 2131559487;

        public static final int transitsampling_menu_title = 2131559488;

        public static final int transitsampling_newsession_title = 2131559489;

        public static final int transitsampling_no_itineraries = 2131559490;

        public static final int transitsampling_no_itineraries_add = 2131559491;

        public static final int transitsampling_overview_title = 2131559492;

        public static final int transitsampling_pause_title = 2131559493;

        public static final int transitsampling_resume_title = 2131559494;

        /**
         * Text for round trip sampling preference
         */
        public static final int transitsampling_round_trip = 2131559495;

        public static final int transitsampling_route_issues = 2131559496;

        public static final int transitsampling_sample_overview = 2131559497;

        public static final int transitsampling_samples_collected = 2131559498;

        public static final int transitsampling_sampling_distance = 2131559499;

        public static final int transitsampling_sampling_time = 2131559500;

        public static final int transitsampling_select_line = 2131559501;

        /**
         * Preference labels for settings
         */
        public static final int transitsampling_settings_autospeedtest = 2131559502;

        public static final int transitsampling_settings_submitatstation = 2131559503;

        public static final int transitsampling_settings_title = 2131559504;

        public static final int transitsampling_skip = 2131559505;

        /**
         * Speedtests label for when user clicks on a point in the map
         */
        public static final int transitsampling_speedtests = 2131559506;

        public static final int transitsampling_start = 2131559507;

        public static final int transitsampling_start_another_itinerary = 2131559508;

        public static final int transitsampling_start_station_button = 2131559509;

        public static final int transitsampling_start_title = 2131559510;

        public static final int transitsampling_started = 2131559511;

        public static final int transitsampling_station_selected = 2131559512;

        public static final int transitsampling_station_start = 2131559513;

        public static final int transitsampling_station_stop = 2131559514;

        public static final int transitsampling_stations = 2131559515;

        public static final int transitsampling_stop = 2131559516;

        public static final int transitsampling_stop_station_button = 2131559517;

        public static final int transitsampling_stop_title = 2131559518;

        /**
         * final station after the stop
         */
        public static final int transitsampling_stop_title_final = 2131559519;

        public static final int transitsampling_submit_sampling = 2131559520;

        public static final int transitsampling_title = 2131559521;

        public static final int transitsampling_to = 2131559522;

        public static final int transitsampling_top_dl_speed = 2131559523;

        public static final int transitsampling_top_ul_speed = 2131559524;

        public static final int transitsampling_train_name = 2131559525;

        public static final int transitsampling_trouble_abort = 2131559526;

        /**
         * All options coming from the trouble dialog
         */
        public static final int transitsampling_trouble_other_issue = 2131559529;

        public static final int transitsampling_trouble_phone_issues = 2131559530;

        public static final int transitsampling_trouble_skip = 2131559531;

        public static final int transitsampling_trouble_title = 2131559532;

        public static final int transitsampling_trouble_unscheduled_stop = 2131559533;

        public static final int transitsampling_trouble_wrong_way = 2131559534;

        public static final int transitsampling_undo_message = 2131559535;

        public static final int transitsampling_unknown = 2131559536;

        /**
         * Items on the custom trouble spot screen. This screen names a location
         */
        public static final int troublecustom_coverage = 2131559537;

        public static final int troublecustom_datasesion = 2131559538;

        public static final int troublecustom_droppedcall = 2131559539;

        public static final int troublecustom_failedcall = 2131559540;

        public static final int troublecustom_impacthigh = 2131559541;

        public static final int troublecustom_impactlow = 2131559542;

        public static final int troublecustom_impactmedium = 2131559543;

        public static final int troublecustom_step1_message = 2131559544;

        public static final int troublecustom_step2_message = 2131559545;

        public static final int troublecustom_step3_message = 2131559546;

        public static final int troublespot_comment_impacthigh = 2131559547;

        public static final int troublespot_comment_impactlow = 2131559548;

        public static final int troublespot_comment_impactmedium = 2131559549;

        /**
         * Items on the trouble spot screen. This screen names a location
         */
        public static final int troublespot_coverage = 2131559550;

        public static final int troublespot_crosshairs = 2131559551;

        public static final int troublespot_datasesion = 2131559552;

        public static final int troublespot_droppedcall = 2131559553;

        public static final int troublespot_failedcall = 2131559554;

        public static final int troublespot_impacthigh = 2131559555;

        public static final int troublespot_impacticon = 2131559556;

        public static final int troublespot_impactlow = 2131559557;

        public static final int troublespot_impactmedium = 2131559558;

        public static final int troublespot_intromessage = 2131559559;

        public static final int troublespot_mapshadow = 2131559560;

        public static final int troublespot_show_all_events = 2131559561;

        public static final int troublespot_show_recent_events = 2131559562;

        public static final int troublespot_step1_message = 2131559563;

        public static final int troublespot_step2_message = 2131559564;

        public static final int troublespot_step3_message = 2131559565;

        public static final int troublespot_submit = 2131559566;

        public static final int troublespot_thankyou = 2131559567;

        public static final int troublespot_title_trouble = 2131559568;

        public static final int troublespot_title_tweet = 2131559569;

        public static final int videotest_stop = 2131559570;

        public static final int wifi = 2131559571;

    }

    public static final class style {

        private style() {}

        public static final int Theme_AppInvite_Preview = 2131623939;

        public static final int Theme_AppInvite_Preview_Base = 2131623940;

    }

    public static final class styleable {

        private styleable() {}

        public static final int[] LoadingImageView = new int[] {
                2130903041,
                2130903043,
                2130903044
            };

        public static final int LoadingImageView_circleCrop = 0;

        public static final int LoadingImageView_imageAspectRatio = 1;

        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int[] SignInButton = new int[] {
                2130903040,
                2130903042,
                2130903045
            };

        public static final int SignInButton_buttonSize = 0;

        public static final int SignInButton_colorScheme = 1;

        public static final int SignInButton_scopeUris = 2;

    }

    public static final class xml {

        private xml() {}

        /**
         * The file paths list
         */
        public static final int mmc_file_paths = 2131755008;

    }
}
