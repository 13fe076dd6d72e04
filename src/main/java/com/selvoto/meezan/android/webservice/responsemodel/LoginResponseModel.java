/*
 * Sign-in answer: the inherited status and message plus a UserModel in data. LoginActivity reads
 * data only when the status is a success, then copies each of UserModel's seven fields into
 * SharedPreferenceManager with its own store call. Every field is a plain string, user type and
 * currency included.
 */
package com.selvoto.meezan.android.webservice.responsemodel;

import com.selvoto.meezan.android.webservice.BaseResponseModel;

public class LoginResponseModel extends BaseResponseModel {

    /**
     * Read by LoginActivity only after RetrofitManager.isApiSuccessfull passes.
     */
    private UserModel data;

    public UserModel getData() {
        return data;
    }

    /**
     * The signed-in user. Field names must match the JSON keys, as Constants names them.
     */
    public class UserModel {
        /**
         * Each field here has a matching store call in LoginActivity; a new field must be stored
         * there as well.
         */
        private String perishable_token, shop_name, user_type, currency;
        private String user_first_name, user_last_name, user_mobile;

        public String getPerishableToken() {
            return perishable_token;
        }

        public String getShopName() {
            return shop_name;
        }

        public String getUserType() {
            return user_type;
        }

        public String getCurrency() {
            return currency;
        }

        public String getUserFirstName() {
            return user_first_name;
        }

        public String getUserLastName() {
            return user_last_name;
        }

        public String getUserMobile() {
            return user_mobile;
        }
    }
}
