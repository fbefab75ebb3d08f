package app.util2;

/**
 * What one participant (user, group or role, by its identifier) is on a board's actions:
 * preparer, signer, approver, invitee, meeting host or participant, integration assignee.
 * BinderActionUtil.getAssigneeStatusMap builds one per identifier and sets the flags; the
 * screens read them back, e.g. before reassigning the member.
 */
public class ParticipantInfo {

    private final String identifier;
    private boolean preparer;
    private boolean docuSignSigner;
    private boolean approver;
    private boolean invitee;
    private boolean meetingHost;
    private boolean meetingParticipant;
    private boolean integrationAssignee;
    private boolean required;
    private boolean optional;
    private boolean teamSupported = true;
    private boolean externalAllowed = true;

    public ParticipantInfo(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isPreparer() {
        return preparer;
    }

    public void setPreparer(boolean preparer) {
        this.preparer = preparer;
    }

    public boolean isDocuSignSigner() {
        return docuSignSigner;
    }

    public void setDocuSignSigner(boolean docuSignSigner) {
        this.docuSignSigner = docuSignSigner;
    }

    public boolean isApprover() {
        return approver;
    }

    public void setApprover(boolean approver) {
        this.approver = approver;
    }

    public boolean isInvitee() {
        return invitee;
    }

    public void setInvitee(boolean invitee) {
        this.invitee = invitee;
    }

    public boolean isMeetingHost() {
        return meetingHost;
    }

    public void setMeetingHost(boolean meetingHost) {
        this.meetingHost = meetingHost;
    }

    public boolean isMeetingParticipant() {
        return meetingParticipant;
    }

    public void setMeetingParticipant(boolean meetingParticipant) {
        this.meetingParticipant = meetingParticipant;
    }

    public boolean isIntegrationAssignee() {
        return integrationAssignee;
    }

    public void setIntegrationAssignee(boolean integrationAssignee) {
        this.integrationAssignee = integrationAssignee;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /** True unless the participant's action is one that a team cannot take over. */
    public boolean isTeamSupported() {
        return teamSupported;
    }

    public void setTeamSupported(boolean teamSupported) {
        this.teamSupported = teamSupported;
    }

    /** True unless the participant's action must stay with internal users. */
    public boolean isExternalAllowed() {
        return externalAllowed;
    }

    public void setExternalAllowed(boolean externalAllowed) {
        this.externalAllowed = externalAllowed;
    }
}
