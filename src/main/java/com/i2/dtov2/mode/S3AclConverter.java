/*
 * Carries an S3 access control list in plain form: a list of grants each tagged with a grantee
 * type, an AWS SDK Owner and a requester-charged flag.
 */
package com.i2.dtov2.mode;

import com.amazonaws.services.s3.model.Owner;

import java.util.List;

/***
 * @ClassName S3AclConverter
 * @Description s3 acl 对象转换
 */
public class S3AclConverter {

    private List<S3AclGrantWithGranteeType> grants;

    private Owner owner;

    private boolean requesterCharged;

    public S3AclConverter() {
    }

    /**
     * Stores the list reference as given, so later changes to the caller's list show through
     * getGrants.
     */
    public S3AclConverter(List<S3AclGrantWithGranteeType> grants, Owner owner, boolean requesterCharged) {
        this.grants = grants;
        this.owner = owner;
        this.requesterCharged = requesterCharged;
    }

    public List<S3AclGrantWithGranteeType> getGrants() {
        return grants;
    }

    public void setGrants(List<S3AclGrantWithGranteeType> grants) {
        this.grants = grants;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public boolean isRequesterCharged() {
        return requesterCharged;
    }

    public void setRequesterCharged(boolean requesterCharged) {
        this.requesterCharged = requesterCharged;
    }
}
