// Stand-in for the customer-messaging service's Company: a company's attributes, built once.
package io.intercom.android.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets only the name and company id, unlike the SDK's builder, which also takes custom attributes.
 */
public class Company {
    final Map<String, Object> mAttributes;

    private Company(Map<String, Object> attributes) {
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

        public Builder withCompanyId(String companyId) {
            mAttributes.put("company_id", companyId);
            return this;
        }

        public Company build() {
            return new Company(mAttributes);
        }
    }
}
