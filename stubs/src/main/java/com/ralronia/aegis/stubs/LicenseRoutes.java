/*
 * STAND-IN: the platform's Widevine licence server (POST /api/license, the meta's licence URL less
 * its "/wv"). It grants nothing, as a stand-in for a licence server must: every request under its
 * path, licence or provisioning, is answered 403. StandInServer keeps each request with its headers
 * and body, so a run can read back what the SDK sent.
 */
package com.ralronia.aegis.stubs;

final class LicenseRoutes {

    static final String PATH = "/api/license";

    private LicenseRoutes() {
    }

    static void register(StandInServer server) {
        server.route(PATH, (exchange, request) -> StandInServer.send(exchange, 403,
                "{\"message\":\"the stand-in licence server grants no licence\"}"));
    }
}
