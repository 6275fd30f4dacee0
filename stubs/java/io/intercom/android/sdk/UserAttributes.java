// Stand-in for the customer-messaging service's UserAttributes: the attributes an update sets on
// the registered user, built once.
package io.intercom.android.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets only the name, email and company; the SDK's builder also takes the phone, user id and
 * custom attributes.
 */
public class UserAttributes {
    final Map<String, Object> mAttributes;

    private UserAttributes(Map<String, Object> attributes) {
        mAttributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    @Override
    public String toString() {
        return mAttributes.toString();
    }

    public static class Builder {
        private final Map<String, Object> mAttributes = new LinkedHashMap<>();

        public Builder withName(String name) {
            mAttributes.put("name", name);
            return this;
        }

        public Builder withEmail(String email) {
            mAttributes.put("email", email);
            return this;
        }

        public Builder withCompany(Company company) {
            mAttributes.put("company", company);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(mAttributes);
        }
    }
}
