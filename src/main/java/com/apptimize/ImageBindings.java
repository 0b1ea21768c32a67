package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.reflect.Method;

/**
 * Registers the image of an ImageView, described through {@link DrawableAdapters}; only read.
 */
class ImageBindings {
    static void register(PropertyReader reader, Resources resources, ImageLoader imageLoader) {
        reader.register(PropertyKey.create("image", PropertyType.of(new ImageTypeSpec()), new ImageAccessor()));
    }

    static class ImageTypeSpec implements TypeSpec {
        @Override
        public String getName() {
            return "image";
        }

        @Override
        public org.json.JSONObject getOptions() {
            return null;
        }
    }

    static class ImageAccessor implements PropertyAccessor<Object, ImageView> {
        @Override
        public Class<ImageView> getValueClass() {
            return ImageView.class;
        }

        @Override
        public Method getMethod() throws NoSuchMethodException {
            return ImageView.class.getMethod("setImageDrawable", Drawable.class);
        }

        @Override
        public void setValue(ImageView view, Object value) {
            throw new UnsupportedOperationException("images are only read");
        }

        @Override
        public Object getValue(ImageView view) {
            try {
                return DrawableAdapters.wrapDrawable(view.getDrawable()).toJson();
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
