package com.branelor;

/**
 * The resource ids the modules use, under the names they use.
 */
public final class AppResources {
    public static final class StringRes {
        public static final int OK = R.string.OK;
        public static final int bonds_error_registration_code = R.string.bonds_error_registration_code;
        public static final int bonds_location_invalid = R.string.bonds_location_invalid;
        public static final int bonds_osa_api_invalid_external_device_id = R.string.bonds_osa_api_invalid_external_device_id;
        public static final int bonds_osa_api_invalid_registration_code = R.string.bonds_osa_api_invalid_registration_code;
        public static final int bonds_permission_camera_denied = R.string.bonds_permission_camera_denied;
        public static final int bonds_permission_camera_rational = R.string.bonds_permission_camera_rational;
        public static final int bonds_permission_camera_toast = R.string.bonds_permission_camera_toast;
        public static final int bonds_permission_location_denied = R.string.bonds_permission_location_denied;
        public static final int bonds_permission_location_rational = R.string.bonds_permission_location_rational;
        public static final int bonds_permission_location_toast = R.string.bonds_permission_location_toast;
        public static final int bonds_record_check_in_failed = R.string.bonds_record_check_in_failed;
        public static final int bonds_record_check_in_locating_failed = R.string.bonds_record_check_in_locating_failed;
        public static final int bonds_record_check_in_location_too_old = R.string.bonds_record_check_in_location_too_old;
        public static final int bonds_record_check_in_no_location = R.string.bonds_record_check_in_no_location;
        public static final int bonds_record_check_in_no_photo = R.string.bonds_record_check_in_no_photo;
        public static final int bonds_record_check_in_photo_too_old = R.string.bonds_record_check_in_photo_too_old;
        public static final int bonds_record_check_in_success = R.string.bonds_record_check_in_success;
        public static final int bonds_record_check_in_title = R.string.bonds_record_check_in_title;
        public static final int bonds_record_check_in_title_unscheduled = R.string.bonds_record_check_in_title_unscheduled;
        public static final int bonds_record_check_in_waiting_for_location = R.string.bonds_record_check_in_waiting_for_location;
        public static final int common_permission_granted = R.string.common_permission_granted;
        public static final int feature_cant_take_photos = R.string.feature_cant_take_photos;
    }

    public static final class LayoutRes {
        public static final int fragment_bonds_defendant_checkin = R.layout.fragment_bonds_defendant_checkin;
        public static final int fragment_bonds_register_device = R.layout.fragment_bonds_register_device;
    }

    public static final class IdRes {
        public static final int check_in = R.id.check_in;
        public static final int content = R.id.content;
        public static final int location = R.id.location;
        public static final int location_progress = R.id.location_progress;
        public static final int photo = R.id.photo;
        public static final int progress = R.id.progress;
        public static final int register = R.id.register;
        public static final int registration_code = R.id.registration_code;
    }
}
