/*
 * A connection point built from an annotated class: a bean element with a type, a start or end
 * role, the module that owns it and the ports that carry its signals. Points may take any number
 * of connections unless made unfannable, and are visible in PTF text unless hidden.
 */
package com.torrazo.sopcmodel.beanelement;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.elementext.IValidateWithFlags;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.extensions.IElementVisibleInPtf;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.utilities.altNode.AltNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BeanConnectionPoint extends BeanElement implements IMutableConnectionPoint, IValidateWithFlags, IElementVisibleInPtf {

    private String type;
    private boolean start;
    private IModule module;
    private final List<IPort> ports = new ArrayList<IPort>();
    private boolean fannable = true;
    private boolean visibleInPtf = true;

    protected BeanConnectionPoint(BeanElementClass<?> elementClass) {
        super(elementClass);
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    @Override
    public IModule getModule() {
        return module;
    }

    @Override
    public void setModule(IModule module) {
        this.module = module;
    }

    @Override
    public synchronized List<IPort> getPorts() {
        return new ArrayList<IPort>(ports);
    }

    /**
     * A Port added here learns that it belongs to this point.
     */
    @Override
    public synchronized void addPort(IPort port) {
        ports.add(port);
        if (port instanceof Port) {
            ((Port) port).setConnectionPoint(this);
        }
        fireChangeEvent("ports", null, port);
    }

    @Override
    public synchronized void removePort(IPort port) {
        if (ports.remove(port)) {
            fireChangeEvent("ports", port, null);
        }
    }

    @Override
    public boolean isFannable() {
        return fannable;
    }

    public void setFannable(boolean fannable) {
        this.fannable = fannable;
    }

    @Override
    public boolean isVisibleInPtf() {
        return visibleInPtf;
    }

    public void setVisibleInPtf(boolean visibleInPtf) {
        this.visibleInPtf = visibleInPtf;
    }

    @Override
    public boolean validate(IMessageLogger logger, Set<Flag> flags) {
        return validateSelf(logger, flags);
    }

    /**
     * The point's own checks for the fabric the flags name; the base runs the flagless checks.
     */
    public boolean validateSelf(IMessageLogger logger, Set<IValidateWithFlags.Flag> flags) {
        return validateSelf(logger);
    }

    /**
     * The section also gives the type, the direction and a PORT section for each port.
     */
    @Override
    public AltNode toAltNode() {
        AltNode node = super.toAltNode();
        node.setValue("type", type);
        node.setValue("start", start);
        for (IPort port : getPorts()) {
            AltNode portNode = new AltNode("PORT", port.getName());
            portNode.setValue("role", port.getRole());
            portNode.setValue("width", port.getWidth());
            portNode.setValue("direction", String.valueOf(port.getDirection()));
            node.addChild(portNode);
        }
        return node;
    }
}
