// Stand-in for the host platform's API (kd.bos.*): how grave a validation error is.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Warning, Error, FatalError
}
