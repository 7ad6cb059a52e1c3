package shop.robinsonai.cryptoconnect;

public final class R {
    public static final class color {
        public static int ic_launcher_background = 2131034207;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher             = 2131165328;
        public static int ic_launcher_foreground  = 2131165329;
        private drawable() {}
    }
    public static final class id {
        public static int buttonConnect           = 2131230818;
        public static int buttonLogin             = 2131230819;
        public static int buttonLogout            = 2131230820;
        public static int buttonRegister          = 2131230822;
        public static int inputPassword           = 2131230949;
        public static int inputUsername           = 2131230950;
        public static int linkLogin               = 2131230965;
        public static int linkRegister            = 2131230966;
        public static int progress                = 2131231082;
        public static int textError               = 2131231174;
        public static int textStatus              = 2131231178;
        public static int textSubscription        = 2131231179;
        public static int textUsername            = 2131231181;
        private id() {}
    }
    public static final class layout {
        public static int activity_home           = 2131427356;
        public static int activity_login          = 2131427357;
        public static int activity_main           = 2131427358;
        public static int activity_register       = 2131427359;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher             = 2131558400;
        private mipmap() {}
    }
    public static final class string {
        public static int action_connect          = 2131689499;
        public static int action_disconnect       = 2131689500;
        public static int action_login            = 2131689501;
        public static int action_logout           = 2131689502;
        public static int action_register         = 2131689503;
        public static int app_name                = 2131689505;
        public static int error_generic           = 2131689525;
        public static int error_password_short    = 2131689527;
        public static int error_payment_required  = 2131689528;
        public static int error_username_short    = 2131689529;
        public static int hint_password           = 2131689534;
        public static int hint_username           = 2131689535;
        public static int home_title              = 2131689536;
        public static int label_status            = 2131689539;
        public static int label_subscription      = 2131689540;
        public static int label_username          = 2131689541;
        public static int link_login              = 2131689542;
        public static int link_register           = 2131689543;
        public static int loading                 = 2131689544;
        public static int login_title             = 2131689545;
        public static int register_title          = 2131689651;
        public static int status_connected        = 2131689659;
        public static int status_connecting       = 2131689660;
        public static int status_disconnected     = 2131689661;
        public static int status_failed           = 2131689662;
        public static int vpn_libbox_unavailable  = 2131689663;
        public static int vpn_notification_channel = 2131689664;
        public static int vpn_notification_connected = 2131689665;
        public static int vpn_notification_connecting = 2131689666;
        public static int vpn_notification_title  = 2131689667;
        public static int vpn_permission_denied   = 2131689668;
        public static int vpn_stub_hint           = 2131689669;
        private string() {}
    }
    public static final class style {
        public static int Theme_CryptoConnect     = 2131755553;
        private style() {}
    }
    private R() {}
}
