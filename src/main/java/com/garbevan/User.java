/*
 * Holds one player's profile, session, social links, current game install stats and funnel-step
 * progress. It is built from a SessionModel, a UserModel, another User or explicit values. A
 * SessionModel additionally fills the session id and time, and decrypts the user key with the game
 * secret from GarbevanController's config. updateFieldsFromUserModel later merges fresh server
 * data into an existing object, mostly keeping old values where the model is empty. toJSONObject
 * flattens everything into a server-style hash with a nested enrollment block. Funnel states are
 * loaded from Preferences on the first funnel call into mFunnelSteps and written back in full on
 * each save.
 */
package com.garbevan;

import android.content.Context;

import com.garbevan.api.networklmpl.http.models.SessionModel;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements JSONSerializable {

    /**
     * Each constant's value string equals its own name. The constants are the values stored per
     * step in mFunnelSteps, and only UNSENT ones are reported by the unsent-step queries.
     */
    public enum FunnelState {
        SENT("SENT"),
        INVALID("INVALID"),
        UNSENT("UNSENT");
        
        private String value;
        
        FunnelState(String _value) {
            this.value = _value;
        }
        
        public String getValue() {
            return this.value;
        }

    };
    
    /**
     * toString gives the lowercase name that toJSONObject writes as "icon_used". Reading that name
     * back through getIconUsed restores every type except MIXI, which comes back as DEFAULT.
     */
    public enum UserIconType {
        DEFAULT {
            public String toString() {
                return DEFAULT_NAME;
            }
        },
        GARBEVAN {
            public String toString() {
                return GARBEVAN_NAME;
            }
        },
        TWITTER {
            public String toString() {
                return TWITTER_NAME;
            }
        },
        FACEBOOK {
            public String toString() {
                return FACEBOOK_NAME;
            }
        },
        MIXI {
            public String toString() {
                return MIXI_NAME;
            }
        };
        
        protected static final String DEFAULT_NAME = "default";
        protected static final String GARBEVAN_NAME = "garbevan";
        protected static final String TWITTER_NAME = "twitter";
        protected static final String FACEBOOK_NAME = "facebook";
        protected static final String MIXI_NAME = "mixi";

        /**
         * Only "garbevan", "twitter" and "facebook" map to their own types. Any other name,
         * including null, yields DEFAULT.
         */
        public static UserIconType getIconUsed(String name) {
            // Calling equals on the constant rather than on name means a null name falls through
            // to DEFAULT instead of throwing.
            return 
                GARBEVAN_NAME.equals(name)    ? GARBEVAN :
                TWITTER_NAME.equals(name)   ? TWITTER :
                FACEBOOK_NAME.equals(name)  ? FACEBOOK : DEFAULT;
        }
    };
    
    /// UserID
	private int mUserId;

    /// Session Identifier
    public String publicSessionId;

    /// Decrypted user key
    private String userkey;

    /// Time when this session was created
    public String mSessionCreatedAt;

    /// Unique username
    private String mUsername;

    /// Full name
    private String mFullname;

    /// The number of friends
    private int mFriendsCount;
    
    /// User Coin
    private int mCoins;

    /// Email
    private String mEmail;
	
	/// The user twitter id
	private int mTwitterId;
	
	/// The user twitter account
	private String mTwitterAccount;

    /// Whether the user is linked to Twitter or not
    private boolean mIsLinkTwitter;

    /// User's country
    private String mCountryCode;

    /// User's icon url
    private String mIconUrl;

    /// Is this user a guest user?
    private boolean mIsGuest;

    /// Is this user a secured user
    private boolean mIsSecured;
	
	/// Game id
	private String mGameId;

	/// Game name
	private String mGameName;

	/// Game icon url
	private String mGameIconUrl;

    /// Is grade enabled
    private boolean mGradeEnabled;
    
    /// User's current grade id in the game
    private int mGradeId;

	/// User's current grade name in the game
	private String mGradeName;

	/// User's current grade point in the game
	private int mGradePoint;

	/// User's current grade point total for this game
	private int mGradeTotal;
	
	/// Achievement point in the game
	private int mAchievementPoint;
	
	/// Achievement point total for this game
	private int mAchievementTotal;
    
    /// The user facebook id
    private String mFacebookId;
    
    /// The user faccebook account
    private String mFacebookAccount;
    
    /// If this user is connected to Facebook account, then returns YES; otherwise returns NO.
    private boolean mIsLinkFacebook;
	
    /// The icon type
    private UserIconType iconType = UserIconType.DEFAULT;
    
    /// Install
    private boolean has_install;
    
    /**
     * Set only when a UserModel supplied an installs list (or copied from another User), and it
     * decides whether toJSONObject writes "enrollments" by iterating installs.
     */
    private boolean has_installs;
    
    /**
     * Null unless the model or the source User had a list; the copy constructor rebuilds it
     * element by element, while initializeFromUserModel copies only the list and shares the
     * Install objects.
     */
    private List<Install> installs;
    
    /// The number of installs the user has installed
    private int installs_count;

    /// If the user is following another user, then returns YES; otherwise returns NO.
    private boolean mFollowing;
    
    /**
     * Set from the model's is_followed and written out as "is_followed"; none of the setters here
     * changes it.
     */
    private boolean mFollowed;
    
    /**
     * Set from the model's is_blocking on both the initial load and every update.
     */
    private boolean mBlocking;
    
    /**
     * Step name to state. It stays null until the first funnel call, which fills it from
     * Preferences for this user; later calls reuse and mutate the same map.
     */
    private HashMap<String, FunnelState> mFunnelSteps;
    
    /**
     * Only the social flags and guest status are set, so a new user counts as a guest. mCoins
     * stays 0 rather than -1, so toJSONObject still writes "coins" as "0".
     */
    public User() {
        this.mFollowing = false;
        this.mFollowed = false;
        this.mBlocking = false;
        this.mIsGuest = true;
    }
    
    /**
     * Copies profile, session, game and grade fields plus the installs. mFollowing, mFollowed,
     * mBlocking and mFunnelSteps are not copied, so the copy starts with false flags and reloads
     * funnel state from Preferences on its first funnel call.
     */
    public User (User user) {
    	 mUserId = user.mUserId;

         this.publicSessionId = user.publicSessionId;
         this.userkey = user.userkey;
         this.mSessionCreatedAt = user.mSessionCreatedAt;
         this.mUsername = user.mUsername;
         this.mFullname = user.mFullname;
         this.mFriendsCount = user.mFriendsCount;
         this.mCoins = user.mCoins;
         this.mEmail = user.mEmail;
         this.mTwitterId = user.mTwitterId;
         this.mTwitterAccount = user.mTwitterAccount;
         this.mIsLinkTwitter = user.mIsLinkTwitter;
         this.mCountryCode = user.mCountryCode;
         this.mIconUrl = user.mIconUrl;
         this.mIsGuest = user.mIsGuest;
         this.mIsSecured = user.mIsSecured;
         this.mGameId = user.mGameId;
         this.mGameName = user.mGameName;
         this.mGameIconUrl = user.mGameIconUrl;
         this.mGradeEnabled = user.mGradeEnabled;
         this.mGradeId = user.mGradeId;
         this.mGradeName = user.mGradeName;
         this.mGradePoint = user.mGradePoint;
         this.mGradeTotal = user.mGradeTotal;
         this.mAchievementPoint = user.mAchievementPoint;
         this.mAchievementTotal = user.mAchievementTotal;
         this.mFacebookId = user.mFacebookId;
         this.mFacebookAccount = user.mFacebookAccount;
         this.mIsLinkFacebook = user.mIsLinkFacebook;
         this.iconType = user.iconType;
         this.has_install = user.has_install;
         this.has_installs = user.has_installs;
         // Each Install is rebuilt with its own copy constructor so the two users do not share
         // install objects; a null source list leaves this one null as well.
         if (user.installs != null){
             this.installs = new ArrayList<Install>(user.installs.size());
             for (Install install : user.installs) {
                 this.installs.add(new Install(install));
             }
         }
         this.installs_count = user.installs_count;
    }
    
	/*
	 * Allows the User class to take in the SessionModel and map all required data to the user object
	 */
	public User(SessionModel session_model) {

        // The user fields come first; only the session id, creation time and user key are added
        // from the session model afterwards.
        initializeFromUserModel(session_model.user);

		this.publicSessionId = session_model.public_id;
		this.mSessionCreatedAt = session_model.created_at;
		
		// Without an encrypted key the user key stays null; decryption needs the controller's
		// config to be available at construction time.
		if (session_model.encryptedUserkey != null) {
			Config config = GarbevanController.getInstance().getConfig();
            userkey = Aes256.decryptString(config.getGameSecret(), session_model.encryptedUserkey);
        }
	}
	
    /**
     * Nothing here sets the session id, user key or creation time, so they stay null until the
     * matching setters are called.
     */
    public User(UserModel userModel) {
        initializeFromUserModel(userModel);
    }
	
	/**
	 * Sets only the listed values. It does not call the no-argument constructor, so guest status
	 * comes solely from isGuest and the social flags stay false.
	 */
	public User(String username, 
			String fullname, 
			String countryCode, 
			UserIconType iconUsed,
			String iconUrl, 
			String gradeName, 
			int userId, 
			boolean isGuest,
			int GradePoint,
			int AchievementPoint,
			int AchievementTotal,
			boolean isSecured,
			String sessionCreatedAt) {
		super();

		this.mUsername = username;
		this.mFullname = fullname;
		this.mCountryCode = countryCode;
		this.iconType = iconUsed;
		this.mIconUrl = iconUrl;
		this.mGradeName = gradeName;
		this.mUserId = userId;
		this.mIsGuest = isGuest;
		this.mGradePoint = GradePoint;
		this.mAchievementPoint = AchievementPoint;
		this.mAchievementTotal = AchievementTotal;
		
		this.mIsSecured = isSecured;
		
		// With has_install true, toJSONObject emits an enrollment block even though no game fields
		// are set here, so the game id and name are written as empty strings and icon_url as JSON
		// null.
		this.has_install = true;
		
		this.mSessionCreatedAt = sessionCreatedAt;
    }
    
    /**
     * Assigns unconditionally, so a null or zero in the model replaces whatever was there.
     * updateFieldsFromUserModel is the merging variant; this one is used only by the constructors.
     */
    private void initializeFromUserModel(UserModel userModel){

        this.mUserId = userModel.id;
        this.mUsername = userModel.username;

        // Set the Fullname
        this.mFullname = userModel.fullname;

        // Set the friends_count value
        this.mFriendsCount = userModel.friends_count;

        // Set the email
        this.mEmail = userModel.email;

        // Set the countryCode to the country
        // If the server returns "country" as null, the countryCode is set to null as well.
        this.mCountryCode = userModel.country;

        // Set the iconUrl
        this.mIconUrl = userModel.icon_url;

        // Determine the user is a guest
        this.mIsGuest = userModel.is_guest;

        // Is this user a secured
        this.mIsSecured = userModel.is_secured;

        // The three social flags come straight from the model with no presence check.
        this.mFollowing = userModel.is_following;
        
        this.mFollowed = userModel.is_followed;

        this.mBlocking = userModel.is_blocking;

        // Determine the user is linked with Twitter account or not
        if(userModel.twitter != null){
            this.mIsLinkTwitter = true;
            this.mTwitterId = userModel.twitter.id;
            // A missing screen name leaves mTwitterAccount as it was, which on a fresh object is
            // null.
            if (userModel.twitter.screen_name != null) {
            	this.mTwitterAccount = userModel.twitter.screen_name;
            }
        
        } else {
        	this.mIsLinkTwitter = false;
        }

        // Save the facebook id and facebookAccount
        if (userModel.facebookAccount != null) {
            mIsLinkFacebook = true;
            mFacebookId = userModel.facebookAccount.id;
            if (userModel.facebookAccount.name != null){
                mFacebookAccount = userModel.facebookAccount.name;
            }
        } else {
            mIsLinkFacebook = false;
        }

        // Install
        if (userModel.install != null) {
            Install install = userModel.install;

            has_install = true;

            // Game
            Game game = install.getGame();
            if (game != null) {
                mGameId = game.getGameId();
                mGameName = game.getGameTitle();
                mGameIconUrl = game.getIconUrl();
            }

            // Achievement
            if (install.hasAchievementStatus()) {
                mAchievementPoint = install.getAchievementPoint();
                mAchievementTotal = install.getAchievementTotal();
            }

            // Grade
            if (install.hasGradeStatus()) {
                mGradeEnabled = true;
                Grade grade = install.getGrade();
                if (grade != null) {
                    mGradeId = grade.getId();
                    mGradeName = grade.getName();
                    mGradePoint = grade.getPoint();
                }
                mGradeTotal = install.getGradePoint();
            }
        
            // Coin
            ItemOwnership coinOwnership = install.getCoinOwnership();
            if ( coinOwnership != null ) {
                mCoins = coinOwnership.getQuantity();
            } else {
                // The value -1 marks "no coin ownership" and makes toJSONObject leave out the
                // "coins" key entirely, whereas 0 is written as "0".
                mCoins = -1;
            }
        }

        // The count is taken even when no installs list came with the model, in which case
        // has_installs stays false and the count is not written out.
        installs_count = userModel.installs_count;
        if (userModel.installs != null){
            has_installs = true;
            this.installs = new ArrayList<Install>(userModel.installs);
        }
        // Without has_icon_used the icon type keeps its current value, which is DEFAULT on a
        // freshly built user.
        if (userModel.has_icon_used) {
            this.iconType = UserIconType.getIconUsed(userModel.icon_used);
        }
    }

    /**
     * Merges a partial server response: a zero id or friend count and null strings count as
     * absent, so they cannot clear a stored value. Example: stored friends 12 and model
     * friends_count 0 leaves 12. The icon URL uses has_icon_url instead, so it can be cleared to
     * null. Link flags are only ever set to true here, never cleared.
     */
    public void updateFieldsFromUserModel(UserModel userModel) {
        if (userModel.id != 0) mUserId = userModel.id;
        if (userModel.username != null) mUsername = userModel.username;
        if (userModel.fullname != null) mFullname = userModel.fullname;
        if (userModel.country != null) mCountryCode = userModel.country;
        if (userModel.has_icon_url) mIconUrl = userModel.icon_url;
        
        if (userModel.friends_count != 0) {
            mFriendsCount = userModel.friends_count;
        }
        
        if (userModel.install != null) {
            Install install = userModel.install;
            has_install = true;

            // Grade
            mGradeEnabled = install.hasGradeStatus();

            // Game
            Game game = install.getGame();
            if (game != null) {
                mGameId = game.getGameId();
                mGameName = game.getGameTitle();
                mGameIconUrl = game.getIconUrl();
            }

            // Grade
            if (mGradeEnabled) {
                Grade grade = install.getGrade();
                if (grade != null) {
                    mGradeName = grade.getName();
                    mGradeId = grade.getId();
                    mGradePoint = grade.getPoint();
                }
                mGradeTotal = install.getGradePoint();
            }

            // Achievement
            if (install.hasAchievementStatus()) {
                mAchievementPoint = install.getAchievementPoint();
                mAchievementTotal = install.getAchievementTotal();
            }

            // Coin
            ItemOwnership coinOwnership = install.getCoinOwnership();
            if ( coinOwnership != null ) {
                mCoins = coinOwnership.getQuantity();
            } else {
                mCoins = -1;
            }
        }
        
        // Mutual follow
        mFollowing = userModel.is_following;
        // These flags are overwritten on every update, unlike the guarded fields above, so a model
        // that omits them resets them to whatever the model holds.
        mFollowed = userModel.is_followed;
        mBlocking = userModel.is_blocking;

        // If the server did not send a value, the existing one is kept
        if (userModel.has_is_guest) mIsGuest = userModel.is_guest;
        if (userModel.has_is_secured) mIsSecured = userModel.is_secured;
        
        if (userModel.twitter != null) {
            mIsLinkTwitter = true;
            mTwitterId = userModel.twitter.id;
            // Any screen name stored earlier is replaced, and setTwitterStatus is the method that
            // supplies a real account afterwards.
            mTwitterAccount = ""; // we do not have twitter account yet.
        }
        // Unlike the initial load, the Facebook name is copied even when null, so an update can
        // clear a stored account name.
        if (userModel.facebookAccount != null) {
            mFacebookId = userModel.facebookAccount.id;
            mFacebookAccount = userModel.facebookAccount.name;
            mIsLinkFacebook = true;
        }

        if (userModel.has_icon_used)  {
            iconType = UserIconType.getIconUsed(userModel.icon_used);
        }
    }
	
    @Override
    public JSONObject toJSONObject(){
        // Almost every key is always present: missing strings become "", and some numbers are
        // written as strings. session_id, session_created_at, status and is_secured_or_linked are
        // always "". A JSONException is only printed, and the partly filled hash is still
        // returned.
        JSONObject hash = new JSONObject();
        try {
            // A zero or negative id is written as "" instead of a number.
            hash.put("id", mUserId > 0 ? mUserId : "");
            hash.put("session_id", "");
            hash.put("public_session_id", publicSessionId != null ? publicSessionId : "");
            hash.put("session_created_at", "");
            hash.put("game_id", mGameId != null ? mGameId : "");
            hash.put("username", mUsername != null ? mUsername : "");
            hash.put("fullname", mFullname != null ? mFullname : "");
            hash.put("friends_count", mFriendsCount);
            hash.put("email", mEmail == null ? "" : mEmail);
            hash.put("status", "");
            hash.put("is_followed", mFollowed);
            hash.put("is_following", mFollowing);
            hash.put("is_blocking", mBlocking);
            hash.put("grade_name", mGradeName != null ? mGradeName : "");
            hash.put("country_code", mCountryCode != null ? mCountryCode : "");
            hash.put("country", mCountryCode != null ? mCountryCode : "");
            // icon_url is the only top-level string written as JSON null when absent rather than
            // as "".
            hash.put("icon_url", mIconUrl != null ? mIconUrl : JSONObject.NULL);
            // The id also goes out as a string, e.g. 42 becomes "42". The nested twitter object
            // holding the numeric id is added only for a positive id.
            hash.put("twitter_id", mTwitterId > 0 ? String.valueOf(mTwitterId) : "");
            if (mTwitterId > 0) {
                JSONObject twitter = new JSONObject();
                twitter.put("id", mTwitterId);
                hash.put("twitter", twitter);
            }
            if (mFacebookId != null) {
                JSONObject facebook = new JSONObject();
                facebook.put("id", mFacebookId != null ? mFacebookId : "");
                hash.put("facebook", facebook);
            }
            hash.put("is_guest", mIsGuest);
            // Zero values differ by key: a grade point of 0 becomes "", while achievement values
            // of 0 become the string "0"; positive values, e.g. 15, stay numbers.
            hash.put("grade_point", mGradePoint > 0 ? mGradePoint : "");
            hash.put("achievement_point", mAchievementPoint > 0 ? mAchievementPoint : "0");
            hash.put("achievement_total", mAchievementTotal > 0 ? mAchievementTotal : "0");
            hash.put("is_secured", mIsSecured);
            hash.put("is_secured_or_linked", "");
            hash.put("grade_enabled", mGradeEnabled ? "true" : "false");
            hash.put("grade_id", mGradeId > 0 ? String.valueOf(mGradeId) : "");
            // With -1 the key is omitted, 0 gives "0" and 7 gives 7.
            if (mCoins > -1) hash.put("coins", mCoins > 0 ? mCoins : "0");

            // Install
            if (has_install) {
                // Inside the enrollment block the achievement and grade numbers go out raw,
                // including zeros, unlike the top-level keys above.
                JSONObject enrollment = new JSONObject();

                // Game
                JSONObject game = new JSONObject();
                game.put("id", mGameId != null ? mGameId : "");
                game.put("name", mGameName != null ? mGameName : "");
                game.put("icon_url", mGameIconUrl != null ? mGameIconUrl : JSONObject.NULL);
                enrollment.put("game", game);

                // Achievement
                JSONObject achievement_status = new JSONObject();
                achievement_status.put("achievement_point", mAchievementPoint);
                achievement_status.put("achievement_total", mAchievementTotal);
                enrollment.put("achievement_status", achievement_status);

                // Grade
                JSONObject grade_status = new JSONObject();
                JSONObject grade = new JSONObject();
                grade.put("id", mGradeId > 0 ? String.valueOf(mGradeId) : "");
                grade.put("name", mGradeName != null ? mGradeName : "");
                grade.put("point", mGradePoint);
                grade_status.put("grade", grade);
                grade_status.put("grade_point", mGradeTotal);
                enrollment.put("grade_status", grade_status);

                hash.put("enrollment", enrollment);
            }

            // This loop relies on installs being non-null whenever has_installs is true, which
            // both initializeFromUserModel and the copy constructor keep.
            if (has_installs){
                hash.put("enrollments_count", installs_count);
                JSONArray enrollments = new JSONArray();
                for (Install install : this.installs){
                    enrollments.put(install.toJSONObject());
                }
                hash.put("enrollments", enrollments);
            }

            // The display name follows getDisplayname's full-name rule, so it can differ from the
            // username key written above.
            hash.put("display_name", getDisplayname() != null ? getDisplayname() : "");
            String iconUsed = getIconType().toString();
            hash.put("icon_used", iconUsed != null ? iconUsed : "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hash;
    }

	public int getUserId() {
		return mUserId;
	}

    /**
     * A user without an id yields "0", not an empty string.
     */
    public String getStringUserId() {
        return String.valueOf(mUserId);
    }

    public String getUserkey() {
        return userkey;
    }

    public String getSessionCreatedAt() {
        return mSessionCreatedAt;
    }

    public String getUsername() {
		return mUsername;
	}

	public String getFullname() {
		return mFullname;
	}

	/**
	 * The full name wins only when the platform config enables full names and the name is
	 * non-empty and not the literal text "null". Example: with the option on, fullname "Ann" gives
	 * "Ann", but "null" falls back to the username, which may itself be null.
	 */
	public String getDisplayname() {
		String display_name = this.mUsername;
		if (PlatformConfig.getInstance().isUseFullName() &&
		    mFullname != null &&
		    mFullname.length() > 0 &&
		    !mFullname.equals("") &&
		    !mFullname.equals("null")) {
		    display_name = this.mFullname;
		}
		return display_name;
	}

	public int getFriendsCount() {
		return mFriendsCount;
	}

	public int getCoins() {
        return mCoins;
    }

	public int getTwitterId() {
		return mTwitterId;
    }

	public String getTwitterAccount() {
		return mTwitterAccount;
    }

    public String getCountryCode() {
		return mCountryCode;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public boolean isGuest() {
		return mIsGuest;
	}

	public boolean isSecured() {
		return mIsSecured;
	}
	
	public boolean isLinkTwitter() {
		return mIsLinkTwitter;
	}

	public String getGameId() {
		return mGameId;
	}

	public String getGameName() {
		return mGameName;
	}

	public String getGameIconUrl() {
		return mGameIconUrl;
	}

    public boolean isGradeEnabled() {
        return mGradeEnabled;
    }

    public int getGradeId() {
        return mGradeId;
    }

    public String getGradeName() {
		return mGradeName;
	}

	public int getGradePoint() {
		return mGradePoint;
	}

	public int getGradeTotal() {
		return mGradeTotal;
	}

	public int getAchievementPoint() {
		return mAchievementPoint;
	}
	
	public String getFacebookId() {
		return mFacebookId;
	}

	public String getFacebookAccoount() {
		return mFacebookAccount;
	}
	
	public boolean isLinkFacebook() {
		return mIsLinkFacebook;
	}

	public int getAchievementTotal() {
		return mAchievementTotal;
	}


    public UserIconType getIconType() {
        return iconType;
    }

	public int getEnrollmentsCount() {
		return installs_count;
	}

	public boolean isFollowing() {
        return mFollowing;
    }

	/**
	 * Any recorded state counts, SENT and INVALID included. The first funnel call on this object
	 * needs a usable context because it loads the cache.
	 */
	public boolean hasSavedFunnelStep(Context context, String step) {
		if (mFunnelSteps == null) {
			mFunnelSteps = getFunnelCache(context);
		}
		FunnelState state = mFunnelSteps.get(step);
		return state != null;
	}

	/**
	 * Returns null when nothing is unsent. Otherwise it returns the first unsent key in HashMap
	 * iteration order, which is unspecified, so it is not necessarily the oldest step.
	 */
	public String getUnsentFunnelStep(Context context) {
		List<String> result = getAllUnsentFunnelSteps(context);
		return result == null ? null : result.get(0);
	}

	/**
	 * The helper returns null instead of an empty list, so a null check is enough here.
	 */
	public boolean hasUnsentFunnelSteps(Context context) {
		List<String> result = getAllUnsentFunnelSteps(context);
		return result != null;
	}

	public void setAchievementPoint(int point) {
		mAchievementPoint = point;
    }

	public void setUsername(String newName) {
		this.mUsername = newName;
	}

	public void setFullname(String newFullName) {
		this.mFullname = newFullName;
	}

	public void setIsGuest(boolean isGuest) {
		this.mIsGuest = isGuest;
	}

	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}

	public void setIsLinkTwitter(boolean isLink) {
		this.mIsLinkTwitter = isLink;
	}

	public void setTwitterId(int mTwitterId) {
		this.mTwitterId = mTwitterId;
	}

	public void setmUserId(int mUserId) {
		this.mUserId = mUserId;
	}

	public void setPublicSessionId(String publicSessionId) {
		this.publicSessionId = publicSessionId;
	}

	public void setUserkey(String userkey) {
		this.userkey = userkey;
	}

	public void setSessionCreatedAt(String mSessionCreatedAt) {
		this.mSessionCreatedAt = mSessionCreatedAt;
	}

	public void setmUsername(String mUsername) {
		this.mUsername = mUsername;
	}

	public void setFriendsCount(int mFriendsCount) {
		this.mFriendsCount = mFriendsCount;
	}

	public void setCoins(int mCoins) {
        this.mCoins = mCoins;
    }

	public void setmTwitterId(int mTwitterId) {
		this.mTwitterId = mTwitterId;
	}

	public void setTwitterAccount(String mTwitterAccount) {
		this.mTwitterAccount = mTwitterAccount;
	}

	public void setmCountryCode(String mCountryCode) {
		this.mCountryCode = mCountryCode;
	}

	public void setmIconUrl(String mIconUrl) {
		this.mIconUrl = mIconUrl;
	}

	public void setmIsGuest(boolean mIsGuest) {
		this.mIsGuest = mIsGuest;
	}

	public void setmIsSecured(boolean mIsSecured) {
		this.mIsSecured = mIsSecured;
	}

	public void setmGameId(String mGameId) {
		this.mGameId = mGameId;
	}

	public void setmGameName(String mGameName) {
		this.mGameName = mGameName;
	}

	public void setmGameIconUrl(String mGameIconUrl) {
		this.mGameIconUrl = mGameIconUrl;
	}

    public void setmGradeEnabled(boolean mGradeEnabled) {
        this.mGradeEnabled = mGradeEnabled;
    }

    public void setmGradeId(int mGradeId) {
        this.mGradeId = mGradeId;
    }

    public void setmGradeName(String mGradeName) {
		this.mGradeName = mGradeName;
	}

	public void setmGradePoint(int mGradePoint) {
		this.mGradePoint = mGradePoint;
	}

	public void setmGradeTotal(int mGradeTotal) {
		this.mGradeTotal = mGradeTotal;
	}

	public void setmAchievementPoint(int mAchievementPoint) {
		this.mAchievementPoint = mAchievementPoint;
	}

	public void setmAchievementTotal(int mAchievementTotal) {
		this.mAchievementTotal = mAchievementTotal;
	}

	public void setFacebookId(String facebookId) {
		this.mFacebookId = facebookId;
	}

	public void setFacebookAccount(String facebookAccount) {
		this.mFacebookAccount = facebookAccount;
	}

	public void setIsLinkFacebook(boolean isLinkFacebook) {
		this.mIsLinkFacebook = isLinkFacebook;
	}

	public void setIsSecured(boolean isSecured) {
		this.mIsSecured = isSecured;
	}

	public void setIconType(UserIconType iconType) {
		this.iconType = iconType;
	}

	/**
	 * Always marks Twitter as linked. The icon URL is replaced only when the user already shows a
	 * Twitter icon and a non-null image URL is given.
	 */
	public void setTwitterStatus(int twitterId, String screenName, String defaultImageUrl) {

        mIsLinkTwitter = true;
		mTwitterAccount = screenName;
		mTwitterId = twitterId;
        if ( iconType == UserIconType.TWITTER && defaultImageUrl != null ) {
            mIconUrl = defaultImageUrl;
        }
	}

	/**
	 * The icon is reset only when it came from Twitter, so a user showing a Facebook or default
	 * icon keeps it.
	 */
	public void resetTwitterStatus() {
		mIsLinkTwitter = false;
		mTwitterAccount = null;
		mTwitterId = 0;
		if ( iconType == UserIconType.TWITTER ) {
			iconType = UserIconType.DEFAULT;
			mIconUrl = null;
		}
	}

    /**
     * Does nothing unless the icon type is FACEBOOK. It builds the public Graph picture URL from
     * the account name if there is one, otherwise from the id, and leaves the icon unchanged when
     * both are null or empty.
     */
    public void setFacebookIconUrl() {
        if ( iconType == UserIconType.FACEBOOK ) {
            if ( mFacebookAccount != null && !mFacebookAccount.equals("") ) {
                mIconUrl = "http://graph.facebook.com/" + mFacebookAccount + "/picture";
                PNLog.d(LogFilter.SOCIAL, "use name : " + mIconUrl );
            }
            else if ( mFacebookId != null && !mFacebookId.equals("") ) {
                mIconUrl = "http://graph.facebook.com/" + mFacebookId + "/picture";
                PNLog.d(LogFilter.SOCIAL, "use id : " + mIconUrl );
            }
        }
    }

    /**
     * ResetFacebookStatus.
     */
    public void resetFacebookStatus() {
        // Mirrors resetTwitterStatus: the link data is always cleared, but the icon falls back to
        // DEFAULT with a null URL only if it was a Facebook icon.
        mIsLinkFacebook = false;
        mFacebookId = null;
        mFacebookAccount = null;
        if ( iconType == UserIconType.FACEBOOK ) {
        	iconType = UserIconType.DEFAULT;
        	mIconUrl = null;
        }
    }
        
	/**
	 * Saving a step that already exists overwrites its state. The whole map, not just the changed
	 * step, is handed to Preferences on every call.
	 */
	public void saveFunnelState(Context context, String step, FunnelState state) {
		if (mFunnelSteps == null) {
			mFunnelSteps = getFunnelCache(context);
		}
		mFunnelSteps.put(step, state);
		Preferences.saveFunnelState(context, this, mFunnelSteps);
	}

    @Override
    public String toString() {
        // Null fields print as "null" through %s, and the id prints as 0 for a user without one.
        return String.format("ID:%d " +
                "UName:%s " +
                "FName:%s " +
                "Session:%s " +
                "Icon:%s ",
                mUserId,
                mUsername,
                mFullname,
                publicSessionId,
                mIconUrl).toString();
    }

    /**
     * Compares profile, grade, achievement and session-time fields, treating two nulls as equal.
     * Social links, game, coins, session id and follow flags are ignored. The argument must not be
     * null.
     */
    public boolean equals(User object) {
        return (getUsername() == null ? getUsername() == object.getUsername() : getUsername().equals(object.getUsername())) &&
        (getFullname() == null ? getFullname() == object.getFullname() : getFullname().equals(object.getFullname())) &&
        (getCountryCode() == null ? getCountryCode() == object.getCountryCode() : getCountryCode().equals(object.getCountryCode())) &&
        (getIconUrl() == null ? getIconUrl() == object.getIconUrl() : getIconUrl().equals(object.getIconUrl())) &&
        (getGradeName() == null ? getGradeName() == object.getGradeName() : getGradeName().equals(object.getGradeName())) &&
        (getSessionCreatedAt() ==  null ? getSessionCreatedAt() == object.getSessionCreatedAt() : getSessionCreatedAt().equals(object.getSessionCreatedAt())) &&
        getUserId() == object.getUserId() &&
        isGuest() == object.isGuest() &&
        getGradePoint() == object.getGradePoint() &&
        getAchievementPoint() == object.getAchievementPoint() &&
        getAchievementTotal() == object.getAchievementTotal() &&
        isSecured() == object.isSecured();
    }
    
	/**
	 * Whatever map Preferences returns becomes mFunnelSteps itself, so the callers read and mutate
	 * it directly and saveFunnelState writes that same map back.
	 */
	private HashMap<String, FunnelState> getFunnelCache(Context context) {
		return Preferences.getFunnelState(context, this);
	}

	/**
	 * Collects every step whose state is exactly UNSENT, in HashMap iteration order.
	 */
	private List<String> getAllUnsentFunnelSteps(Context context) {
		if (mFunnelSteps == null) {
			mFunnelSteps = getFunnelCache(context);
		}
		Set<String> keys = mFunnelSteps.keySet();
		List<String> result = new ArrayList<String>(keys.size());
		if (keys.size() > 0) {
			for (String key : keys) {
				if (FunnelState.UNSENT == mFunnelSteps.get(key)) {
					result.add(key);
				}
			}
		}
		// An empty result is turned into null, so the callers can rely on a non-null list always
		// having at least one element, which getUnsentFunnelStep's get(0) needs.
		if (result.size() == 0) {
			result = null;
		}
		return result;
	}
}
