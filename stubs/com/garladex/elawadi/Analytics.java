// Stand-in for the analytics service (not rebuilt here): events go nowhere.
package com.garladex.elawadi;

final class Analytics {
    private Analytics() {
    }

    static void trackEvent(String category, String action, String label) {
    }
}
