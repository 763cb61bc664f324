package wfr.com;

import wfr.exceptions.ExceptionMessage;

/**
 * Recebe o andamento da geração de código.
 */
public interface CodeGeneratorProgressInterface {

	public void setPercent(int percent);

	public void setMessage(ExceptionMessage message, Object... params);
}
