/*
 * Extends Resource with form details for an AccountEntity. Each constructor hands its status,
 * data, code or message to the matching Resource constructor, and the extra fields are set
 * separately.
 */
package app.form;

import app.model2.AccountEntity;

import resource.Resource;

public class FormEntry extends Resource<AccountEntity> {

    private boolean active;
    private String notes;
    private String reference;
    private String name;
    private String description;
    private String code;
    private String location;

    public FormEntry(ResourceStatus status) {
        super(status);
        // active starts false in every constructor except the five-argument one, which is also the
        // only place notes and reference are set. The int code of the last two constructors goes
        // to Resource and never touches the String code field.
        active = false;
    }
    public FormEntry() {
        active = false;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public void setLocation(String location){
        this.location = location;
    }

    public void setCode(String code){
        this.code = code;
    }

    public FormEntry(AccountEntity data, ResourceStatus status) {
        super(data, status);
        active = false;
    }

    public FormEntry(AccountEntity data, ResourceStatus status, boolean active, String notes, String reference) {
        super(data, status);
        this.active = active;
        this.notes = notes;
        this.reference = reference;
    }

    public FormEntry(ResourceStatus status, int code) {
        super(status, code);
        active = false;
    }

    public FormEntry(ResourceStatus status, int code, String msg) {
        super(status, code, msg);
        active = false;
    }
}
