/*
 * The constraint goes on a type, and Bean Validation then runs the nested Validator on each
 * instance, which defers to the object's own check and so lets each configuration class report its
 * own field errors.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * Bean Validation constraint of a configuration object: it is valid when its own
 * isValid(ConstraintValidatorContext) says so, which reports each invalid field.
 */
@Documented
@Constraint(validatedBy = ConfigBaseValid.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigBaseValid
{
	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	public static class Validator implements ConstraintValidator<ConfigBaseValid, ConfigBase>
	{
		/**
		 * Nothing to set up: the annotation carries only the three standard attributes.
		 */
		public void initialize(ConfigBaseValid constraint)
		{
		}

		public boolean isValid(ConfigBase config, ConstraintValidatorContext context)
		{
			// A null object counts as valid, following the Bean Validation convention that only
			// @NotNull rejects null.
			if (config == null)
				return true;

			// Returns the object's own verdict unchanged, so any violations it adds through the
			// context are what the caller sees.
			return config.isValid(context);
		}
	}
}
