package app.clientgroup;

/** A my-profile screen (ProfileFragment, MyClientProfileFragment): what MyProfilePresenter feeds. */
public interface BoardStatistics extends MyProfileView {
}
