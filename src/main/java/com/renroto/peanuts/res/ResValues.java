/*
 * Mirrors selected entries of the generated R class under nested classes named like R's own, so
 * other code can reach these resource ids through ResValues. Each field only copies the matching R
 * id, so every name listed here must also exist in R.
 */
package com.renroto.peanuts.res;

import com.renroto.peanuts.R;

public class ResValues {

    public class drawable {
        public static final int btn_skip = R.drawable.btn_skip;
    }

    public class layout {
        public static final int dialog_agegate = R.layout.dialog_agegate;
        public static final int activity_splash_screen = R.layout.activity_splash_screen;
    }

    /**
     * String ids for the app name, the error messages and the age gate dialog, including its two
     * URL strings.
     */
    public class string {
        public static final int app_name = R.string.app_name;
        public static final int app_misconfigured = R.string.app_misconfigured;
        public static final int license_failed = R.string.license_failed;
        public static final int sign_in_failed = R.string.sign_in_failed;
        public static final int unknown_error = R.string.unknown_error;
        public static final int agegate_title = R.string.agegate_title;
        public static final int agegate_accept = R.string.agegate_accept;
        public static final int agegate_privacy_policy = R.string.agegate_privacy_policy;
        public static final int agegate_terms_of_use = R.string.agegate_terms_of_use;
        public static final int terms_of_use_url = R.string.terms_of_use_url;
        public static final int privacy_policy_url = R.string.privacy_policy_url;
    }

    public class id {
        public static final int agegate_picker = R.id.agegate_picker;
    }

    public class raw {
        public static final int intro = R.raw.intro;
    }

    public class bool {
        public static final int isTablet = R.bool.isTablet;
    }
}
