package io.dcloud.uni_modules.hsy_visit_location;

public final class R {

    private R() {
    }
}
