package it.caltatia.icar.inf3.web.beans;

/**
 * An AuthenticationSessionBean that also keeps the subject of the authentication assertion: its
 * NameID value, format and qualifiers, and the session index of its AuthnStatement.
 */
public class ExtendedAuthenticationSessionBean extends AuthenticationSessionBean {

	/**
	 * With subjectFormat and the two qualifiers, subject holds every part of the NameID, so the
	 * NameID can be rebuilt from the bean.
	 */
	protected String subject = null;
	protected String subjectFormat = null;
	protected String subjectNameQualifier = null;
	protected String subjectSPNameQualifier = null;
	protected String sessionIndex = null;

	/**
	 * Creates a bean for a user agent speaking the given language.
	 *
	 * @param language the language of the user interface
	 */
	public ExtendedAuthenticationSessionBean(String language) {
		// There is no no-argument constructor: the language must always be given.
		super(language);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubjectFormat() {
		return subjectFormat;
	}

	public void setSubjectFormat(String subjectFormat) {
		this.subjectFormat = subjectFormat;
	}

	public String getSubjectNameQualifier() {
		return subjectNameQualifier;
	}

	public void setSubjectNameQualifier(String subjectNameQualifier) {
		this.subjectNameQualifier = subjectNameQualifier;
	}

	public String getSubjectSPNameQualifier() {
		return subjectSPNameQualifier;
	}

	public void setSubjectSPNameQualifier(String subjectSPNameQualifier) {
		this.subjectSPNameQualifier = subjectSPNameQualifier;
	}

	public String getSessionIndex() {
		return sessionIndex;
	}

	public void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

}
