package com.mivorio.dev710560.app899058;

/** Attribute sets of the app's own views. */
public final class AttrResources {

    private AttrResources() {
    }

    public static final class Styleable {

        /** base, heightRatio, ratioParent, widthRatio: the indices AspectRatioImageView reads. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
