package com.torbedor.iReader.ui.view.widget.slidingBar;

/**
 * How the tab indicator's edges follow the pager between two tabs, for an offset from 0 (on this
 * tab) to 1 (on the next one): 0 moves both edges together; any other type stretches the
 * indicator, its front edge running ahead and its back edge catching up.
 */
public abstract class TabIndicationInterpolator {

    public static final int ID_LINEAR = 0;

    public static TabIndicationInterpolator of(int type) {
        return type == ID_LINEAR ? new Linear() : new Smart();
    }

    public abstract float getLeftEdge(float offset);

    public abstract float getRightEdge(float offset);

    private static class Linear extends TabIndicationInterpolator {
        @Override
        public float getLeftEdge(float offset) {
            return offset;
        }

        @Override
        public float getRightEdge(float offset) {
            return offset;
        }
    }

    private static class Smart extends TabIndicationInterpolator {
        @Override
        public float getLeftEdge(float offset) {
            // Accelerating: the back edge starts late.
            return offset * offset;
        }

        @Override
        public float getRightEdge(float offset) {
            // Decelerating: the front edge moves first.
            return 1 - (1 - offset) * (1 - offset);
        }
    }
}
