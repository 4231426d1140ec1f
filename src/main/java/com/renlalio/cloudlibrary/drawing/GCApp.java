package com.renlalio.cloudlibrary.drawing;

/**
 * What GlobalConfig needs from the application object: it casts the application context to this.
 */
public interface GCApp {
    void init();

    GlobalConfig getGlobalConfig();

    int getLevel();
}
