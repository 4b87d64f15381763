// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links, not served):
// a dynamic link is built here as the long link "https://<domain>/?link=<link>&..." that the
// link service would shorten. Only the builder calls the app makes are present.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {

    private DynamicLink() {
    }

    public static final class Builder {
        private final FirebaseDynamicLinks service;
        private Uri link;
        private String domain;
        private final Uri.Builder query = new Uri.Builder();

        Builder(FirebaseDynamicLinks service) {
            this.service = service;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            appendIfSet("st", parameters.title);
            appendIfSet("si", parameters.imageUrl == null ? null : parameters.imageUrl.toString());
            return this;
        }

        /**
         * The Android parameters are ignored in this stub, so the link gets no Android package
         * parameter, unlike Firebase, which adds one.
         */
        public Builder setAndroidParameters(AndroidParameters parameters) {
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            appendIfSet("ibi", parameters.bundleId);
            return this;
        }

        private void appendIfSet(String key, String value) {
            if (value != null) {
                query.appendQueryParameter(key, value);
            }
        }

        /** Fails when the link or the domain is missing, as the link service would. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (link == null || domain == null || domain.isEmpty()) {
                return Tasks.forException(new IllegalArgumentException("A dynamic link needs a link and a domain"));
            }
            String params = query.build().getEncodedQuery();
            Uri longLink = new Uri.Builder().scheme("https").authority(domain).path("/")
                    .encodedQuery("link=" + Uri.encode(link.toString()) + (params == null ? "" : "&" + params))
                    .build();
            // The task is already complete here, unlike Firebase, whose short link comes back
            // later from the link service over the network.
            return Tasks.forResult(new ShortDynamicLink(service.shorten(longLink)));
        }
    }

    public static final class SocialMetaTagParameters {
        private final String title;
        private final Uri imageUrl;

        private SocialMetaTagParameters(String title, Uri imageUrl) {
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public static final class Builder {
            private String title;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, imageUrl);
            }
        }
    }

    public static final class AndroidParameters {
        private AndroidParameters() {
        }

        public static final class Builder {
            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static final class IosParameters {
        private final String bundleId;

        private IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static final class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }
}
