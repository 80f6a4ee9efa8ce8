/*
 * Abstract base for custom-instruction master and slave points. Subclasses supply isEnabled and
 * getAddressWidth, which the PTF generator reads. The deprecated, hidden opcodeExtension and
 * CIName properties are inert: the getters return 0 or an empty string, and the setters ignore
 * their argument. getExtension and hasExtension route PTF generation to
 * CustomInstructionConnectionPointGeneratePTF.
 */
package com.torrazo.sopcmodel.custominstruction;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.elementext.IValidateWithFlags;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementAnnotation;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;

import java.util.Set;

public abstract class CustomInstructionConnectionPoint extends BeanConnectionPoint implements IConnectionPoint {

	public CustomInstructionConnectionPoint(BeanElementClass<? extends BeanConnectionPoint> elementClass) {
		super(elementClass);
	}

	public CustomInstructionConnectionPoint() {
		// Passes a null element class to the bean superclass, then runs init, which does nothing
		// here.
		this(null);
		init();
	}

	@Override
	public void init() {
		return;
	}

	@Override
	public boolean validateSelf(IMessageLogger messageListener, Set<IValidateWithFlags.Flag> flags) {
		return super.validateSelf(messageListener, flags);
	}

	public abstract boolean isEnabled();

	public abstract int getAddressWidth();

	@Deprecated
	@BeanElementAnnotation.Derived
	@BeanElementAnnotation.Visible(false)
	public int getOpcodeExtension() {
		// Returns 0 whatever was set, because the setter below stores nothing.
		return 0;
	}

	@Deprecated
	@BeanElementAnnotation.Derived
	@BeanElementAnnotation.Visible(false)
	public void setOpcodeExtension(int opcodeExt) {
		return;
	}

	@Deprecated
	@BeanElementAnnotation.Derived
	@BeanElementAnnotation.Visible(false)
	public String getCIName() {
		return new String();
	}

	@Deprecated
	@BeanElementAnnotation.Derived
	@BeanElementAnnotation.Visible(false)
	public void setCIName(String name) {
		return;
	}

	@Override
	public <T> T getExtension(Class<T> clazz) {
		if (clazz.isAssignableFrom(CustomInstructionConnectionPointGeneratePTF.class)) {
			// A fresh generator is bound to this point on every request.
			CustomInstructionConnectionPointGeneratePTF generator = CustomInstructionConnectionPointGeneratePTF.create();
			generator.setConnectionPoint(this);
			return (T) generator;
		} else {
			return super.getExtension(clazz);
		}

	}

	@Override
	public boolean hasExtension(Class clazz) {
		if (clazz.isAssignableFrom(CustomInstructionConnectionPointGeneratePTF.class)) {
			return true;
		} else {
			return super.hasExtension(clazz);
		}
	}

}
