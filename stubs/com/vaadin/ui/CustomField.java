package com.vaadin.ui;

import com.vaadin.data.Property;
import com.vaadin.data.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the CustomField class of a Vaadin 6 add-on, which Maven Central does not serve:
 * a {@link CustomComponent} that is also a (raw) {@link Field}. Subclasses build their content with
 * {@link #setCompositionRoot(Component)} and give {@link #getType()}. This class holds the value,
 * validators, the required flag and buffering against a property data source, and fires value
 * change events.
 */
@SuppressWarnings("serial")
public abstract class CustomField extends CustomComponent implements Field {
	private Object value;
	private Property dataSource;
	private boolean readThrough = true;
	private boolean writeThrough = true;
	private boolean modified;
	private boolean required;
	private String requiredError = "";
	private boolean invalidAllowed = true;
	private boolean invalidCommitted;
	private int tabIndex;
	private final List<Validator> validators = new ArrayList<Validator>();
	private final List<Property.ValueChangeListener> listeners = new ArrayList<Property.ValueChangeListener>();

	/** The buffered value, or the data source's value when reading through an unmodified field. */
	public Object getValue() {
		if (dataSource != null && readThrough && !modified)
			value = dataSource.getValue();
		return value;
	}

	/** Sets the value; with write-through it goes to the data source at once if it is valid. */
	public void setValue(Object newValue) throws Property.ReadOnlyException, Property.ConversionException {
		if (isReadOnly())
			throw new Property.ReadOnlyException();
		if (Objects.equals(newValue, getValue()))
			return;
		value = newValue;
		modified = dataSource != null;
		if (modified && writeThrough && (invalidCommitted || isValid()))
			commit();
		fireValueChange();
	}

	/** The value as text, or null when there is no value. */
	public String toString() {
		Object v = getValue();
		return v == null ? null : v.toString();
	}

	/** A null or "" value is empty. */
	protected boolean isEmpty() {
		Object v = getValue();
		return v == null || "".equals(v);
	}

	public void commit() throws SourceException, Validator.InvalidValueException {
		if (dataSource == null || dataSource.isReadOnly())
			return;
		if (!invalidCommitted)
			validate();
		try {
			dataSource.setValue(getValue());
		} catch (RuntimeException e) {
			throw new SourceException(this, e);
		}
		modified = false;
	}

	public void discard() throws SourceException {
		if (dataSource == null)
			return;
		Object old = value;
		try {
			value = dataSource.getValue();
		} catch (RuntimeException e) {
			throw new SourceException(this, e);
		}
		modified = false;
		if (!Objects.equals(old, value))
			fireValueChange();
	}

	public boolean isModified() { return modified; }
	public boolean isReadThrough() { return readThrough; }
	public void setReadThrough(boolean readThrough) throws SourceException { this.readThrough = readThrough; }
	public boolean isWriteThrough() { return writeThrough; }

	public void setWriteThrough(boolean writeThrough) throws SourceException, Validator.InvalidValueException {
		this.writeThrough = writeThrough;
		if (writeThrough && modified)
			commit();
	}

	public void addValidator(Validator validator) { validators.add(validator); }
	public void removeValidator(Validator validator) { validators.remove(validator); }
	public Collection<Validator> getValidators() { return validators; }

	public boolean isValid() {
		if (isEmpty())
			return !required;
		for (Validator v : validators)
			if (!v.isValid(getValue()))
				return false;
		return true;
	}

	public void validate() throws Validator.InvalidValueException {
		if (isEmpty()) {
			if (required)
				throw new Validator.EmptyValueException(requiredError);
			return;
		}
		for (Validator v : validators)
			v.validate(getValue());
	}

	public boolean isInvalidAllowed() { return invalidAllowed; }
	public void setInvalidAllowed(boolean invalidAllowed) { this.invalidAllowed = invalidAllowed; }
	public boolean isInvalidCommitted() { return invalidCommitted; }
	public void setInvalidCommitted(boolean invalidCommitted) { this.invalidCommitted = invalidCommitted; }

	public boolean isRequired() { return required; }

	public void setRequired(boolean required) {
		this.required = required;
		requestRepaint();
	}

	public String getRequiredError() { return requiredError; }
	public void setRequiredError(String requiredError) { this.requiredError = requiredError; }

	/** Binds the field to a property and takes over its value. */
	public void setPropertyDataSource(Property newDataSource) {
		Object old = value;
		dataSource = newDataSource;
		modified = false;
		if (dataSource != null)
			value = dataSource.getValue();
		if (!Objects.equals(old, value))
			fireValueChange();
	}

	public Property getPropertyDataSource() { return dataSource; }

	public void addListener(Property.ValueChangeListener listener) { listeners.add(listener); }
	public void removeListener(Property.ValueChangeListener listener) { listeners.remove(listener); }

	/** A change of the data source is passed on to this field's listeners while reading through. */
	public void valueChange(Property.ValueChangeEvent event) {
		if (readThrough && !modified)
			fireValueChange();
	}

	private void fireValueChange() {
		for (Property.ValueChangeListener l : new ArrayList<Property.ValueChangeListener>(listeners))
			l.valueChange(new Field.ValueChangeEvent(this));
		requestRepaint();
	}

	public void focus() { super.focus(); }
	public int getTabIndex() { return tabIndex; }
	public void setTabIndex(int tabIndex) { this.tabIndex = tabIndex; }
}
