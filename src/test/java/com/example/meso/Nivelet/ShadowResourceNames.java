package com.example.meso.Nivelet;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Android's getIdentifier takes a name written as a reference ("@drawable/foto_kali", as the
 * photo exercises pass it) and drops the "@"; Robolectric's resource table does not and answers 0.
 */
@Implements(Resources.class)
public class ShadowResourceNames extends ShadowResources {

    @RealObject
    private Resources resources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        String plain = name.startsWith("@") ? name.substring(1) : name;
        return reflector(Names.class, resources).getIdentifier(plain, defType, defPackage);
    }

    @ForType(Resources.class)
    interface Names {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
