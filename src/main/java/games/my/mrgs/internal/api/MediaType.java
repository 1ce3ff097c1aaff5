/*
 * Lists the body content types used by requests. Each constant's toString returns its header
 * value, and only MULTIPART_FORM also carries a charset parameter.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum MediaType {
    TEXT_PLAIN {
        @Override
        public String toString() {
            return "text/plain";
        }
    },
    APPLICATION_FORM {
        @Override
        public String toString() {
            return "application/x-www-form-urlencoded";
        }
    },
    MULTIPART_FORM {
        @Override
        public String toString() {
            return "multipart/form-data; charset=utf-8";
        }
    },
    APPLICATION_JSON {
        @Override
        public String toString() {
            return "application/json";
        }
    }
}
