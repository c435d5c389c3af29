package com.syrorio.orb.api;

import java.util.Properties;

/**
 * One ORB platform of orbs.dbl: its ORB properties and the class that initializes it.
 */
public interface AgiOrbPlatform
{
    /** A new instance of the platform's AgiOrbInit class, or null when it cannot be made. */
    AgiOrbInit getOrbInit();

    /** The platform's ORB properties; callers add their own before initializing. */
    Properties getProps();
}
