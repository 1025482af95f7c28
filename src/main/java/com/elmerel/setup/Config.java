/*
 * Constants for the game package and its base APK entry name, the version code and archive size
 * the install requires, and the download addresses for the game archive and the agent release
 * metadata.
 */
package com.elmerel.setup;

final class Config {
    static final String GAME_PACKAGE = "com.tszz.gpsea";
    static final String BASE_APK = "com.tszz.gpsea.apk";
    static final long GAME_CODE = 62L;
    static final long GAME_BYTES = 1_785_186_595L;
    static final String GAME_NAME = "MU Monarch SEA";
    static final String GAME_URL = "https://d.apkpure.net/b/XAPK/com.tszz.gpsea?versionCode=62";
    static final String AGENT_RELEASE = "https://api.release-service.example/elmerel/agent/release.json";
}
