/*
 * Result of the friends request, tagged with the GetFriends request tag, whose nested ResultSet
 * holds the friend and invite lists plus a hasNext flag. Every constructor chains to the
 * three-argument form, defaulting to code 0 and empty strings.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyUserInfo;

import java.util.List;

public class NXToyFriendsResult extends NXToyResult {

    public class ResultSet extends NXClassInfo
    {
        public List<NXToyUserInfo> friends;
        public List<NXToyUserInfo> invites;
        public int hasNext;
    }

    public NXToyFriendsResult(int resultCode, String message, String txId)
    {
        super(resultCode, message, txId, NXToyRequestTag.GetFriends.getValue());
    }

    public NXToyFriendsResult()
    {
        this(0,"", "");
    }

    public NXToyFriendsResult(int resultCode, String message)
    {
        this(resultCode, message, "");
    }

    /**
     * Allocated per instance, so result is non-null after construction; its lists stay null until
     * assigned.
     */
    public ResultSet result = new ResultSet();

}
