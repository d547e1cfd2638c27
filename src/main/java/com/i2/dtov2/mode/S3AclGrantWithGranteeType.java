/*
 * Pairs an AWS SDK Grant with a grantee type held as a plain string, the element type of
 * S3AclConverter's grant list.
 */
package com.i2.dtov2.mode;

import com.amazonaws.services.s3.model.Grant;

public class S3AclGrantWithGranteeType {

    private Grant grant;

    /**
     * Free-form text; nothing here checks it against the grant's own grantee.
     */
    private String granteeType;

    public S3AclGrantWithGranteeType() {
    }

    public S3AclGrantWithGranteeType(Grant grant, String granteeType) {
        this.grant = grant;
        this.granteeType = granteeType;
    }

    public Grant getGrant() {
        return grant;
    }

    public void setGrant(Grant grant) {
        this.grant = grant;
    }

    public String getGranteeType() {
        return granteeType;
    }

    public void setGranteeType(String granteeType) {
        this.granteeType = granteeType;
    }
}
