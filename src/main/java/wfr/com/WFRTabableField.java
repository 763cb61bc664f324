package wfr.com;

import java.io.Serializable;

/**
 * Campo de um formulário que o usuário retirou da ordem de tabulação.
 * É gravado em XML por WFRTabable.
 */
public class WFRTabableField implements Serializable {

	private static final long serialVersionUID = 1L;

	private String codigo;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof WFRTabableField)) {
			return false;
		}
		String other = ((WFRTabableField) object).codigo;
		return codigo == null ? other == null : codigo.equals(other);
	}

	@Override
	public int hashCode() {
		return codigo == null ? 0 : codigo.hashCode();
	}
}
