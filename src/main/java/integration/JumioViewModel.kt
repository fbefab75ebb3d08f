package integration

/** The Jumio identity check, an integration action of the app "Jumio". */
class JumioViewModel : IntegrationViewModel()
