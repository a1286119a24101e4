package io.dcloud.uni_modules.hsy_network_info;

public final class R {

    private R() {
    }
}
