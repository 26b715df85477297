package com.velvarix.cosmetic;

public record WingArt(
        String texture,
        int texW, int texH,
        int boxW, int boxH,
        int leftU, int leftV,
        int rightU, int rightV,
        float back,
        float scale,
        WingArt.Beat beat,
        WingArt.Overlay overlay,
        int layers) {

    /** Single-layer art. */
    public WingArt(String texture, int texW, int texH, int boxW, int boxH, int leftU, int leftV, int rightU, int rightV,
            float back, float scale, Beat beat, Overlay overlay) {
        this(texture, texW, texH, boxW, boxH, leftU, leftV, rightU, rightV, back, scale, beat, overlay, 1);
    }

    /** A copy with {@code layers} layers, never fewer than one. */
    public WingArt layered(int layers) {
        // Zero or negative counts are clamped to one, so a copy always has at least one layer.
        return new WingArt(texture, texW, texH, boxW, boxH, leftU, leftV, rightU, rightV, back, scale, beat, overlay,
                Math.max(1, layers));
    }

    public record Beat(float restAngle, float maxAngle, int restMillis, int flyingMillis, float tiltY, float tiltZ) {}

    /**
     * With the three-argument constructor, pulse and pulseMillis are both zero.
     */
    public record Overlay(String texture, int tint, float alpha, float pulse, int pulseMillis) {

        public Overlay(String texture, int tint, float alpha) {
            this(texture, tint, alpha, 0F, 0);
        }
    }

    /** Widest scaled extent of the wing, taken over its rest angle and its fully beaten angle. */
    public float reach() {
        float restDelta = Math.abs(90F - beat.restAngle());
        // The beaten angle is measured from the rest angle, so the fully open pose is rest plus
        // max.
        float maxDelta = Math.abs(90F - (beat.restAngle() + beat.maxAngle()));
        // Whichever pose sits nearer to 90 degrees gives the widest spread; for rest 30 and max 50
        // the deltas are 60 and 10, so open is 80.
        float open = 90F - Math.min(restDelta, maxDelta);
        // For boxH 16, scale 1 and open 80 this gives about 15.76; a wing lying flat at 90 reaches
        // the full 16.
        return boxH * scale * (float) Math.sin(Math.toRadians(open));
    }

    /** The wing box's width, scaled. */
    public float rise() {
        return boxW * scale;
    }

    /** Art laid out as a sheet with every UV offset at zero and no overlay. */
    public static WingArt sheet(String texture, int texW, int texH, int boxW, int boxH, float back, float scale,
            Beat beat) {
        // The overlay is null, so callers must handle art with no overlay.
        return new WingArt(texture, texW, texH, boxW, boxH, 0, 0, 0, 0, back, scale, beat, null);
    }

    /** Same art, but the right wing drawn from the given {@code v}. */
    public WingArt secondBand(int v) {
        // Only rightV changes here; the left wing keeps its own band and the layer count is
        // carried over.
        return new WingArt(texture, texW, texH, boxW, boxH, leftU, leftV, rightU, v, back, scale, beat, overlay,
                layers);
    }

    public WingArt with(Overlay overlay) {
        return new WingArt(texture, texW, texH, boxW, boxH, leftU, leftV, rightU, rightV, back, scale, beat, overlay,
                layers);
    }
}
