/*
 * Stands for a connection point that a connection, a parameter or restored bonus data names but
 * that no member module holds any more. It records the module (when known) and the names, so the
 * system can swap the real point back in when a point of that full name returns.
 */
package com.torrazo.sopcmodel.beanelement;

import com.torrazo.entityinterfaces.IModule;

public final class MissingConnectionPoint extends BeanConnectionPoint {

    private IModule missingModule;
    private String missingModuleName;
    private String missingConnectionPointName;

    private MissingConnectionPoint(BeanElementClass<?> elementClass) {
        super(elementClass);
    }

    public static MissingConnectionPoint create() {
        return BeanElementClass.create(MissingConnectionPoint.class).newInstance();
    }

    /**
     * A placeholder for "module.point"; a name without a dot is taken as the point name alone.
     */
    public static MissingConnectionPoint create(String fullName) {
        MissingConnectionPoint result = create();
        int dot = fullName.indexOf('.');
        if (dot >= 0) {
            result.setMissingModuleName(fullName.substring(0, dot));
            result.setMissingConnectionPointName(fullName.substring(dot + 1));
        } else {
            result.setMissingConnectionPointName(fullName);
        }
        return result;
    }

    public IModule getMissingModule() {
        return missingModule;
    }

    public void setMissingModule(IModule missingModule) {
        this.missingModule = missingModule;
    }

    public String getMissingModuleName() {
        return missingModuleName;
    }

    public void setMissingModuleName(String missingModuleName) {
        this.missingModuleName = missingModuleName;
    }

    public String getMissingConnectionPointName() {
        return missingConnectionPointName;
    }

    public void setMissingConnectionPointName(String missingConnectionPointName) {
        this.missingConnectionPointName = missingConnectionPointName;
    }

    @Override
    public String getName() {
        return missingConnectionPointName;
    }

    @Override
    public IModule getModule() {
        return missingModule;
    }
}
