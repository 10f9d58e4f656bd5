package com.pelvador.zhike.data;

/**
 * A broadcast room: the activity, its host, the room settings and the log-report extras.
 */
public class BroadcastInfoResponse {

    public ActivityBean activity;

    public HostBean host;

    public SettingBean setting;

    public ReportDataBean report_data;

    public BroadcastInfoResponse() {
    }

    public ActivityBean getActivity() {
        return activity;
    }

    public HostBean getHost() {
        return host;
    }

    /**
     * One broadcast. Flags are "Y"/"N" strings unless noted.
     */
    public static class ActivityBean {

        public String id;

        public String user_id;

        public String title;

        public String sponsor;

        public String start_time;

        public String img_url;

        /**
         * LIVING, FINISH, PLAYBACK or PREPARE.
         */
        public String status;

        public String is_portrait;

        public String is_playback;

        /**
         * "1" when chat goes through the server API.
         */
        public String auth_chat;

        /**
         * "Y" means no delay (RTC room).
         */
        public String delay_status;

        /**
         * "Y" when closed by an administrator.
         */
        public String admin_closed;

        /**
         * "2" when closed by the user.
         */
        public String user_closed;

        public String channel_room;

        public String access_token;

        public String live_room;

        public String hd_room;

        /**
         * Set by the app when the question/answer tool is open; not part of the server data.
         */
        public boolean showQuestion;

        public ActivityBean() {
        }

        public String getId() {
            return id;
        }

        public String getUser_id() {
            return user_id;
        }

        public String getTitle() {
            return title;
        }

        public String getSponsor() {
            return sponsor;
        }

        public String getStart_time() {
            return start_time;
        }

        public String getImg_url() {
            return img_url;
        }

        public String getStatus() {
            return status;
        }

        public String getIs_portrait() {
            return is_portrait;
        }

        public String getIs_playback() {
            return is_playback;
        }

        public String getAuth_chat() {
            return auth_chat;
        }

        public String getChannel_room() {
            return channel_room;
        }

        public String getAccess_token() {
            return access_token;
        }

        public String getLive_room() {
            return live_room;
        }

        public String getHd_room() {
            return hd_room;
        }
    }

    public static class HostBean {

        public String nickname;

        public String avatar;

        public HostBean() {
        }

        public String getNickname() {
            return nickname;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    public static class SettingBean {

        /**
         * "Y" when everyone is muted.
         */
        public String gag;

        public SettingBean() {
        }
    }

    public static class ReportDataBean {

        /**
         * Extra log-report data as JSON text (an object from the server arrives as its text).
         */
        public String report_extra;

        public ReportDataBean() {
        }
    }
}
