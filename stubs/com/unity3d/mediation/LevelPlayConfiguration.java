// Stand-in for LevelPlay's com.unity3d.mediation.LevelPlayConfiguration: handed to onInitSuccess;
// no member of it is called.
package com.unity3d.mediation;

public final class LevelPlayConfiguration {
    LevelPlayConfiguration() {}
}
