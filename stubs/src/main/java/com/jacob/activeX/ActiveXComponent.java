/*
 * Stand-in for JACOB's com.jacob.activeX.ActiveXComponent: creates the stand-in
 * program registered for a ProgID (see stubs/README in the project README).
 * An unknown ProgID fails as a missing COM server does.
 */
package com.jacob.activeX;

import com.jacob.com.Dispatch;

import java.util.Map;

public class ActiveXComponent extends Dispatch {

    private static final Map<String, String> SERVERS = Map.of(
            "ELO.enterprise", "stubs.elo.EloClient",
            "Word.Application", "stubs.office.OfficeApplication",
            "Excel.Application", "stubs.office.OfficeApplication",
            "PowerPoint.Application", "stubs.office.OfficeApplication",
            "Outlook.Application", "stubs.office.OutlookApplication");

    public ActiveXComponent(String progId) {
        super(create(progId));
    }

    private static Object create(String progId) {
        String className = SERVERS.get(progId);
        if (className == null) {
            throw new RuntimeException("Can't get object clsid from progid: " + progId);
        }
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("COM server " + progId + " could not start", ex);
        }
    }
}
